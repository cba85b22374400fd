package com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows;

/** A particle effect: its plist of emitter settings in assets, its texture, and its icon and name in the list. */
public class ParticleEffectsBean {

    private final String plistFile;
    private final int textureResourceID;
    private final int icon;
    private final String name;

    public ParticleEffectsBean(String plistFile, int textureResourceID, int icon, String name) {
        this.plistFile = plistFile;
        this.textureResourceID = textureResourceID;
        this.icon = icon;
        this.name = name;
    }

    public String getPlistFile() {
        return plistFile;
    }

    public int getTextureResourceID() {
        return textureResourceID;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }
}
