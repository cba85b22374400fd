/*
 * Keeps particles in a flat array of six floats each, with the live ones packed into the first
 * count slots. update is called once per GL frame with the clock in ms: it ages and moves
 * particles, fills each dead one's slot with the last live one, and emits new ones at a steady
 * rate. fill then writes the live particles into the direct buffer. The renderer calls update
 * before fill, and both run on the GL thread.
 */
package com.velnorel.ijkvideoview.widget.media.render;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * A particle emitter set by a plist (in assets) of cocos-style keys: particles are emitted at the source
 * (positions in GL units, -1..1) with speed, angle and gravity, live particleLifespan seconds and change from
 * the start colour and size to the finish ones.
 */
public class ParticleSystem {

    /**
     * Package-private so the renderer can load this texture and read the buffer that fill writes.
     */
    final int textureResourceID;
    final FloatBuffer buffer;
    /**
     * Holds every real or integer value in the plist under the key tag before it; keys that are
     * absent read as 0.
     */
    private final Map<String, Float> settings = new HashMap<>();
    private final int maxParticles;
    private final float[] particles; // x, y, vx, vy, age, life
    private final Random random = new Random();
    private int count;
    private long lastTime;
    private float toEmit;

    public ParticleSystem(Context context, String plistFile, int textureResourceID) throws IOException, XmlPullParserException {
        this.textureResourceID = textureResourceID;
        // Opened from the assets folder; a missing file or bad XML throws, and no system is built.
        try (InputStream in = context.getAssets().open(plistFile)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("key".equals(parser.getName())) {
                    // Values under any other tag, such as strings or booleans, are not stored.
                    key = parser.nextText();
                } else if (key != null && ("real".equals(parser.getName()) || "integer".equals(parser.getName()))) {
                    settings.put(key, Float.parseFloat(parser.nextText()));
                }
            }
        }
        // maxParticles sets the array and buffer sizes; a plist without it gives 0, and then
        // nothing is ever emitted.
        maxParticles = (int) get("maxParticles");
        particles = new float[maxParticles * 6];
        // Reserves 28 bytes per particle: 7 floats for x, y, size and four colour channels.
        buffer = ByteBuffer.allocateDirect(maxParticles * 28).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private float get(String key) {
        Float value = settings.get(key);
        return value == null ? 0 : value;
    }

    private float vary(String key) {
        // Returns the base value plus a uniform random offset within ±variance, e.g. speed 0.5
        // with speedVariance 0.2 gives 0.3 up to 0.7.
        return get(key) + get(key + "Variance") * (random.nextFloat() * 2 - 1);
    }

    /** Moves, ages and emits the particles up to time now (ms). */
    void update(long now) {
        // The first call only sets the clock; later steps are capped at 0.1 s so a long pause does
        // not fling particles far.
        float dt = lastTime == 0 ? 0 : Math.min((now - lastTime) / 1000f, 0.1f);
        lastTime = now;
        for (int i = 0; i < count; i++) {
            int p = i * 6;
            particles[p + 4] += dt;
            if (particles[p + 4] >= particles[p + 5]) {
                // Removes particle i by copying the last live one into its slot, and i-- makes the
                // loop check the moved one next, so particle order is not kept.
                System.arraycopy(particles, --count * 6, particles, p, 6);
                i--;
                continue;
            }
            // Gravity changes the velocity first, then the new velocity moves the position.
            particles[p + 2] += get("gravityx") * dt;
            particles[p + 3] += get("gravityy") * dt;
            particles[p] += particles[p + 2] * dt;
            particles[p + 1] += particles[p + 3] * dt;
        }
        // The emission rate keeps the pool full on average at maxParticles per lifespan. With 100
        // particles and a 2 s lifespan that is 50 per second, or 0.8 in a 16 ms frame.
        toEmit += dt * maxParticles / Math.max(get("particleLifespan"), 0.1f);
        // Emits whole particles while the pool has room; any fraction carries over to the next
        // update.
        for (; toEmit >= 1 && count < maxParticles; toEmit--, count++) {
            int p = count * 6;
            double angle = Math.toRadians(vary("angle"));
            float speed = vary("speed");
            particles[p] = get("sourcePositionx") + get("sourcePositionVariancex") * (random.nextFloat() * 2 - 1);
            particles[p + 1] = get("sourcePositiony") + get("sourcePositionVariancey") * (random.nextFloat() * 2 - 1);
            // angle is in degrees, with 0 pointing along +x and 90 along +y in GL units.
            particles[p + 2] = (float) (Math.cos(angle) * speed);
            particles[p + 3] = (float) (Math.sin(angle) * speed);
            particles[p + 4] = 0;
            // Life is at least 0.1 s, which keeps the age/life ratio in fill finite.
            particles[p + 5] = Math.max(vary("particleLifespan"), 0.1f);
        }
        // The backlog is capped at one particle, so a full pool does not store up a burst for when
        // slots free.
        toEmit = Math.min(toEmit, 1);
    }

    /** Puts x, y, size and r, g, b, a of each particle into buffer; returns their count. */
    int fill() {
        buffer.clear();
        String[] colour = {"Red", "Green", "Blue", "Alpha"};
        for (int i = 0; i < count; i++) {
            // t runs from 0 at birth to just under 1 at death, and size and colour blend linearly
            // by it, e.g. startParticleSize 20 and finishParticleSize 0 give 10 at half life.
            float t = particles[i * 6 + 4] / particles[i * 6 + 5];
            buffer.put(particles[i * 6]).put(particles[i * 6 + 1]);
            buffer.put(get("startParticleSize") + (get("finishParticleSize") - get("startParticleSize")) * t);
            for (String c : colour) {
                buffer.put(get("startColor" + c) + (get("finishColor" + c) - get("startColor" + c)) * t);
            }
        }
        return count;
    }
}
