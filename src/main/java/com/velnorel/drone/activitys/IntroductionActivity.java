/*
 * Full-screen introduction screen that pages through four bundled drawables in an XBanner. The
 * adapter, which loads each LocalImageInfo model into the banner's ImageView with Glide, is set
 * before the image list is handed over; the back button finishes the activity.
 */
package com.velnorel.drone.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.velnorel.drone.R;
import com.stx.xhb.xbanner.XBanner;
import com.stx.xhb.xbanner.entity.LocalImageInfo;

import java.util.ArrayList;
import java.util.List;

public class IntroductionActivity extends AppCompatActivity  implements View.OnClickListener{
    private XBanner mXbanner;
    private Button mBackBtn;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题（状态栏可以显示）
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示（覆盖状态栏）
        setContentView(R.layout.activity_introduction);
        initView();
        // The adapter casts every model to LocalImageInfo, so the banner data may only contain
        // that type.
        mXbanner.loadImage(new XBanner.XBannerAdapter() {
            @Override public void loadBanner(XBanner banner, Object model, View view, int position) {
                Glide.with(IntroductionActivity.this)
                        .load(((LocalImageInfo)model).getXBannerUrl())
                        .into((ImageView) view);
            }
        });
        // The order of these entries is the order in which the banner pages through them.
        List<LocalImageInfo> imgesUrl = new ArrayList<>();
        imgesUrl.add(new LocalImageInfo(R.drawable.introduction_01));
        imgesUrl.add(new LocalImageInfo(R.drawable.introduction_02));
        imgesUrl.add(new LocalImageInfo(R.drawable.introduction_03));
        imgesUrl.add(new LocalImageInfo(R.drawable.introduction_04));
        mXbanner.setBannerData(imgesUrl);
    }

    /**
     * Has to run after setContentView, because both views come from the inflated layout.
     */
    private void initView() {
        mXbanner = (XBanner) findViewById(R.id.xbanner);
        mBackBtn = (Button) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }
}
