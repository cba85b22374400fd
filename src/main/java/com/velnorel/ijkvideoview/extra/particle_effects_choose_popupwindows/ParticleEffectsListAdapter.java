/*
 * Binds a list of ParticleEffectsBean entries to rows built from the item_filter_list layout,
 * showing each bean's icon and name. The listener is optional and may be set or replaced at any
 * time, because each click reads the field when it happens. The list is held by reference, so
 * changes the caller makes to it appear only after the adapter is notified.
 */
package com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.drone.R;

import java.util.List;

/** The particle effects, each with its icon and name; a click tells the listener the list and the position. */
public class ParticleEffectsListAdapter extends RecyclerView.Adapter<ParticleEffectsListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View v, List<ParticleEffectsBean> particleEffectsList, int position);
    }

    private final Context context;
    private final List<ParticleEffectsBean> particleEffectsList;
    private OnItemClickListener onItemClickListener;

    public ParticleEffectsListAdapter(Context context, List<ParticleEffectsBean> particleEffectsList) {
        this.context = context;
        this.particleEffectsList = particleEffectsList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder looks up video_item_icon and video_item_name, so both ids must exist in this
        // row layout.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_filter_list, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ParticleEffectsBean bean = particleEffectsList.get(position);
        holder.icon.setImageResource(bean.getIcon());
        holder.name.setText(bean.getName());
        // A fresh click listener is set on every bind. It reads the holder's position at click
        // time rather than the bound position, so a row that has moved since binding reports where
        // it is now; that value is RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, clicks are ignored.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, particleEffectsList, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return particleEffectsList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.video_item_icon);
            name = itemView.findViewById(R.id.video_item_name);
        }
    }
}
