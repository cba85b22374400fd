/*
 * Builds a horizontally scrolling popup from a list of FilterBean entries. The constructor
 * inflates the layout, hands the list to one FilterListAdapter and sizes the window. The click
 * listener and the selection index are forwarded to that same adapter. The static factory fills
 * the list with eighteen entries in a fixed order, each pairing an icon and a localized name with
 * a newly created filter. Callers build the window, attach a listener and then call show, which
 * centers the popup over a root view and fades out a scroll hint.
 */
package com.velnorel.drone.control_activity.filter_windows;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.drone.R;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.GPUImageBeautyFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter.ColorBallFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter.FireworksFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter.GlitchFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter.HeartShapedFireworksFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter.HolyLightFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter.MosaicFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter.ShakeFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter.SnowFlakeFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter.SoulOutFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter.VertigoFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.filter.MyGPUImageSketchFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.filter.MyGPUImageSmoothToonFilter;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.filter.MyGPUImageSobelEdgeDetectionFilter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;

//自定义滤镜的必须 PopupWindow ：
public class MyFilterChoosePopupWindows extends PopupWindow
{
	/**
	 * The one adapter given to the RecyclerView, so a listener or index set through this class
	 * reaches the list shown in the popup; being final, it stays the same instance for the
	 * window's whole life.
	 */
	private final FilterListAdapter filterListAdapter;

	//用以指示向右滑动滤镜的提示控件对象
	private final View scrollTipsView;

	/**
	 * Sets up the inflated layout, adapter and layout manager before setContentView, then fixes
	 * the size. The width is 70 percent of the display width cut to an int, so a 1080-pixel-wide
	 * screen gives about 756 pixels, and the height wraps the content. The order of mFilterList is
	 * the order the adapter receives.
	 */
	public MyFilterChoosePopupWindows(Context context, List<FilterBean> mFilterList)
	{
		// Inflating with a null parent leaves the layout root's own width and height attributes
		// without a parent to apply them, which is why the window size is set explicitly at the
		// end.
		LayoutInflater inflater = LayoutInflater.from(context);
		//使用 inflate 方法初始化自定义弹窗对象，该对象即为自定义滤镜的弹窗对象，包含 RecyclerView 及提示控件
		View view = inflater.inflate(R.layout.my_popup_windows_filter_choose, null);

		//声明 FilterListAdapter 对象，当作 RecyclerView 的适配器对象；
		//并将传入的自定义滤镜数据集合(列表) mFilterList 传入适配器；
		filterListAdapter = new FilterListAdapter(context, mFilterList);

		//找到自定义弹窗对象中的用以显示滤镜列表的 RecyclerView 控件；
		RecyclerView mFilterListView = view.findViewById(R.id.filter_listview);
		//同时初始化相应的提示控件本身；
		scrollTipsView = view.findViewById(R.id.scroll_tips);
		//声明 LinearLayoutManager ，并指定其方向为水平；
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
		// LinearLayoutManager built from a context alone lays items out vertically, so this call
		// is what turns the list into a side-scrolling row.
		mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		//为 RecyclerView 对象设置该线性排列的方向；
		mFilterListView.setLayoutManager(mLayoutManager);

		//为 RecyclerView 对象设置适配器；
		mFilterListView.setAdapter(filterListAdapter);

		//设置自定义弹窗对象；
		setContentView(view);
		//设置弹窗的宽度，为屏幕宽度的0.7；
		setWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.7f));
		//设置弹窗的高度；
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	//用以设置是否使用某滤镜的辅助函数；
	public void setIconFilterRes(int index)
	{
		// Only forwards the index to the adapter; how that index is interpreted is left to the
		// adapter.
		filterListAdapter.setIconFilterRes(index);
	}

	//用以设置每个 RecyclerView 条目的触摸响应事件；
	public void setOnItemClickListener(FilterListAdapter.OnItemClickListener mListener)
	{
		// Forwards the listener to the adapter; because the adapter field is final, the listener
		// can be set before or after show and still applies to the visible list.
		filterListAdapter.setItemClickListener(mListener);
	}

	//用以显示该弹窗；
	public void show(View rootView)
	{
		// Centers the popup with zero offset in the window that holds rootView; rootView only
		// identifies that window, so any view attached to it works.
		showAtLocation(rootView, Gravity.CENTER, 0, 0);

		// The hint starts fully opaque and fades to transparent, and a new animation is built on
		// each call, so every show restarts the hint from fully visible.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		// The fade lasts 5000 milliseconds, which is five seconds.
		alphaAnimation.setDuration(5000);
		// Keeps the final zero alpha after the animation ends; without it the hint would jump back
		// to fully visible once the fade finished.
		alphaAnimation.setFillAfter(true);
		// Only the hint view is animated; the list and the popup itself stay fully opaque.
		scrollTipsView.startAnimation(alphaAnimation);
	}

	//使用一系列的 GPUImage 滤镜来构造一个使用默认滤镜的弹窗对象；
	//该函数的返回类型为该 MyFilterChoosePopupWindows 类型；
	public static MyFilterChoosePopupWindows getDefaultFilterPopupWindows(Context context)
	{
		//创建一个自定义滤镜的数据集合：
		List<FilterBean> mFilterList = new ArrayList<FilterBean>();

		//初始化一个滤镜对象：
		FilterBean filterBean = new FilterBean(R.drawable.filter_normal);
		//为该滤镜绑定 GPUImage 滤镜
		filterBean.setImageFilter(new GPUImageFilter());
		//设置该滤镜的名称：
		filterBean.setName(context.getString(R.string.original_filter));
		//将该滤镜加入到自定义滤镜的数据集合中；
		mFilterList.add(filterBean);

		// Every later entry repeats the same three steps, and list position follows this order:
		// the pass-through GPUImageFilter is at index 0 and this entry at index 1. Each factory
		// call creates new filter instances, so two popups built this way never share a filter
		// object. Names are read through the given context when the factory runs.
		filterBean = new FilterBean(R.drawable.filter_beauty);
		filterBean.setImageFilter(new GPUImageBeautyFilter());
		filterBean.setName(context.getString(R.string.beauty_filter));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_sepia);
		filterBean.setImageFilter(new GPUImageSepiaToneFilter());
		filterBean.setName(context.getString(R.string.sepia_tone_filter));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_sketch);
		filterBean.setImageFilter(new MyGPUImageSketchFilter());
		filterBean.setName(context.getString(R.string.filter_sketch));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_smooth_toon);
		filterBean.setImageFilter(new MyGPUImageSmoothToonFilter());
		filterBean.setName(context.getString(R.string.filter_smooth_toon));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_sobel_edge_detection);
		filterBean.setImageFilter(new MyGPUImageSobelEdgeDetectionFilter());
		filterBean.setName(context.getString(R.string.sobel_edge_detection_filter));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_gray);
		filterBean.setImageFilter(new GPUImageGrayscaleFilter());
		filterBean.setName(context.getString(R.string.gray_scale_filter));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_color_invert);
		filterBean.setImageFilter(new GPUImageColorInvertFilter());
		filterBean.setName(context.getString(R.string.color_invert_filter));
		mFilterList.add(filterBean);

		// Index 8; this entry and all that follow use filter classes from the dynamischer_filter
		// package rather than from GPUImage or the filter package.
		filterBean = new FilterBean(R.drawable.filter_shake);
		filterBean.setImageFilter(new ShakeFilter());
		filterBean.setName(context.getString(R.string.filter_shake));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_glitch);
		filterBean.setImageFilter(new GlitchFilter());
		filterBean.setName(context.getString(R.string.filter_glitch));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_vertigo);
		filterBean.setImageFilter(new VertigoFilter());
		filterBean.setName(context.getString(R.string.filter_vertigo));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_soul_out);
		filterBean.setImageFilter(new SoulOutFilter());
		filterBean.setName(context.getString(R.string.filter_soul_out));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_holy_light);
		filterBean.setImageFilter(new HolyLightFilter());
		filterBean.setName(context.getString(R.string.filter_holy_light));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_mosaic);
		filterBean.setImageFilter(new MosaicFilter());
		filterBean.setName(context.getString(R.string.filter_mosaic));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_snow_flake);
		filterBean.setImageFilter(new SnowFlakeFilter());
		filterBean.setName(context.getString(R.string.filter_snow_flake));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_color_ball);
		filterBean.setImageFilter(new ColorBallFilter());
		filterBean.setName(context.getString(R.string.filter_color_ball));
		mFilterList.add(filterBean);

		filterBean = new FilterBean(R.drawable.filter_fireworks);
		filterBean.setImageFilter(new FireworksFilter());
		filterBean.setName(context.getString(R.string.filter_fireworks));
		mFilterList.add(filterBean);

		// Last of the eighteen entries, at index 17; an entry added after it would take index 18.
		filterBean = new FilterBean(R.drawable.filter_heart_shaped_fireworks);
		filterBean.setImageFilter(new HeartShapedFireworksFilter());
		filterBean.setName(context.getString(R.string.filter_heart_shaped_fireworks));
		mFilterList.add(filterBean);

		//调用 MyFilterChoosePopupWindows 类的构造方法并将滤镜数据集合传入：
		return new MyFilterChoosePopupWindows(context, mFilterList);
	}

}
