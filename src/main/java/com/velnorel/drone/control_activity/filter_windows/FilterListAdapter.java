/*
 * Shows a list of FilterBean rows in a RecyclerView, each inflated from item_filter_list with an
 * icon and a name. The caller supplies the list and a click listener. onBindViewHolder fills each
 * row and wires its click to report the row's GPUImageFilter and adapter position.
 * setIconFilterRes marks one position as chosen and rebinds the rows, so only that row is
 * highlighted.
 */
package com.velnorel.drone.control_activity.filter_windows;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.drone.R;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

//滤镜列表的适配器：每项显示滤镜图标和名称，点击时把该项的滤镜和位置交给监听者
public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(View v, GPUImageFilter filter, int position);
	}

	private final Context context;
	private final List<FilterBean> mFilterList;
	private OnItemClickListener mListener;
	//被标记为正在使用的滤镜位置，-1 为没有
	private int chosenIndex = -1;

	public FilterListAdapter(Context context, List<FilterBean> mFilterList)
	{
		this.context = context;
		this.mFilterList = mFilterList;
	}

	public void setItemClickListener(OnItemClickListener mListener)
	{
		this.mListener = mListener;
	}

	/**
	 * Any index is accepted; one outside the list, such as -1, leaves no row highlighted.
	 * notifyDataSetChanged rebinds every row, which also clears the old highlight.
	 */
	public void setIconFilterRes(int index)
	{
		chosenIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_filter_list, parent, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position)
	{
		final FilterBean filterBean = mFilterList.get(position);
		holder.icon.setImageResource(filterBean.getIcon());
		holder.name.setText(filterBean.getName());
		// The background is set on every bind, either way, because a recycled view may still carry
		// another position's highlight.
		holder.itemView.setBackgroundColor(position == chosenIndex ? 0x66FFFFFF : Color.TRANSPARENT);
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					// getAdapterPosition is read at click time, so it stays right if items have
					// moved since binding. The filter comes from the bean captured when the row
					// was bound.
					mListener.onItemClick(v, filterBean.getImageFilter(), holder.getAdapterPosition());
				}
			}
		});
	}

	@Override
	public int getItemCount()
	{
		return mFilterList.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		final ImageView icon;
		final TextView name;

		ViewHolder(View itemView)
		{
			super(itemView);
			icon = itemView.findViewById(R.id.video_item_icon);
			name = itemView.findViewById(R.id.video_item_name);
		}
	}
}
