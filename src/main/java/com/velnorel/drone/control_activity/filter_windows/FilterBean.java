/*
 * Holds one picker entry: a drawable icon id fixed at construction, plus a GPUImageFilter and
 * display name set afterwards; until their setters run, the filter is null and the name empty.
 */
package com.velnorel.drone.control_activity.filter_windows;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

//存储自定义滤镜的效果图标和名称：
public class FilterBean
{
	//图标
	private final int mIconRes;
	//存储该滤镜对应的 GPUImageFilter 对象
	private GPUImageFilter imageFilter;
	//存储该滤镜的名称
	private String name = "";

	public FilterBean(int res)
	{
		mIconRes = res;
	}

	public int getIcon()
	{
		return mIconRes;
	}

	public GPUImageFilter getImageFilter()
	{
		return imageFilter;
	}

	public void setImageFilter(GPUImageFilter imageFilter)
	{
		this.imageFilter = imageFilter;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

}
