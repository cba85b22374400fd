/*
 * Builds a popup holding a horizontal RecyclerView of particle effects, backed by a
 * ParticleEffectsListAdapter that the popup owns for its whole life. Clicks reach whatever
 * listener is set through the popup, which passes it straight on to the adapter. The static
 * factory fills the list with three effects (snow, sparks and bubbles) and builds the popup from
 * them. Callers set the listener and then call show with any view in the target window.
 */
package com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.drone.R;

import java.util.ArrayList;
import java.util.List;

/** The particle effect picker: a sideways list of effects in a popup, the twin of the filter picker. */
public class ParticleEffectsChoosePopupWindows extends PopupWindow {

    private final ParticleEffectsListAdapter particleEffectsListAdapter;

    public ParticleEffectsChoosePopupWindows(Context context, List<ParticleEffectsBean> particleEffectsList) {
        // Inflated with a null parent, so layout params on the layout's root are not applied; the
        // setWidth and setHeight calls below size the popup instead.
        View view = LayoutInflater.from(context).inflate(R.layout.popup_windows_particle_effects, null);
        particleEffectsListAdapter = new ParticleEffectsListAdapter(context, particleEffectsList);
        RecyclerView listView = view.findViewById(R.id.particle_effects_listview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(particleEffectsListAdapter);
        setContentView(view);
        // Width is 70% of the display width in pixels, e.g. 756 px on a 1080 px wide screen; the
        // height follows the list's content.
        setWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.7f));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setOnItemClickListener(ParticleEffectsListAdapter.OnItemClickListener listener) {
        particleEffectsListAdapter.setOnItemClickListener(listener);
    }

    public void show(View rootView) {
        // Centred in the window that rootView belongs to, with no offset.
        showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    public static ParticleEffectsChoosePopupWindows getDefaultParticleEffectsPopupWindows(Context context) {
        List<ParticleEffectsBean> particleEffectsList = new ArrayList<>();
        // Each effect uses one drawable as both its particle texture and its list icon; the first
        // argument is an asset file name.
        particleEffectsList.add(new ParticleEffectsBean("video_particle_snow.plist", R.drawable.video_particle_snow,
                R.drawable.video_particle_snow, context.getString(R.string.video_particle_snow)));
        particleEffectsList.add(new ParticleEffectsBean("video_particle_sparks.plist", R.drawable.video_particle_sparks,
                R.drawable.video_particle_sparks, context.getString(R.string.video_particle_sparks)));
        particleEffectsList.add(new ParticleEffectsBean("video_particle_bubbles.plist", R.drawable.video_particle_bubbles,
                R.drawable.video_particle_bubbles, context.getString(R.string.video_particle_bubbles)));
        return new ParticleEffectsChoosePopupWindows(context, particleEffectsList);
    }
}
