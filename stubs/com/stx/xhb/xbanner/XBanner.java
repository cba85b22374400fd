// Stand-in for the XBanner library (com.stx.xhb.xbanner.XBanner): pages of images that the user
// swipes through and that advance by themselves, each page's ImageView filled through the adapter.
package com.stx.xhb.xbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Here the banner is itself a ViewPager with a fixed five-second auto-play, one ImageView per page
 * and no page indicator. The XBanner library wraps its pager in a layout and offers indicators and
 * a settable play interval.
 */
public class XBanner extends ViewPager {
    public interface XBannerAdapter {
        void loadBanner(XBanner banner, Object model, View view, int position);
    }

    private static final int AUTO_PLAY_TIME = 5000;
    private XBannerAdapter bannerAdapter;

    private final Runnable autoPlay = new Runnable() {
        @Override public void run() {
            setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
            postDelayed(this, AUTO_PLAY_TIME);
        }
    };

    public XBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImage(XBannerAdapter adapter) {
        bannerAdapter = adapter;
    }

    public void setBannerData(final List<?> models) {
        setAdapter(new PagerAdapter() {
            @Override public int getCount() {
                return models.size();
            }

            @Override public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(getContext());
                container.addView(page);
                if (bannerAdapter != null) {
                    bannerAdapter.loadBanner(XBanner.this, models.get(position), page, position);
                }
                return page;
            }

            @Override public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        restartAutoPlay();
    }

    private void restartAutoPlay() {
        removeCallbacks(autoPlay);
        if (getAdapter() != null && getAdapter().getCount() > 1) {
            postDelayed(autoPlay, AUTO_PLAY_TIME);
        }
    }

    /** A touching finger holds the pages; the count starts again when it lifts. */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            removeCallbacks(autoPlay);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            restartAutoPlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(autoPlay);
        super.onDetachedFromWindow();
    }
}
