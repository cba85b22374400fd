/*
 * Full-screen screen that shows on the map where the drone was last recorded. onCreate reads the
 * flight record with the highest id from the LiteOrm database and, if one exists, passes its
 * latitude and longitude to the TextureMapView; the back button closes the activity.
 */
package com.velnorel.drone.activitys;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.velnorel.drone.MyApplication;
import com.velnorel.drone.R;
import com.velnorel.drone.control_activity.fly_record.FlyRecordBean;
import com.velnorel.texturemapview.TextureMapView;

import java.util.List;

public class FindDroneActivity extends AppCompatActivity implements View.OnClickListener {
    private TextureMapView mMap;
    private Button mBackBtn;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题（状态栏可以显示）
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示（覆盖状态栏）
        setContentView(R.layout.activity_find_drone);
        initView();

        // Ordering by id descending with limit(0, 1) returns at most one row, the record with the
        // highest id.
        List<FlyRecordBean> droneLocation = ((MyApplication) getApplication()).getLiteOrm().query(new QueryBuilder(FlyRecordBean.class)
                .appendOrderDescBy("id")
                .limit(0, 1));
        // With no stored records the map gets no drone position.
        if (droneLocation != null && droneLocation.size() != 0) {
            Location location = new Location("");
            location.setLatitude(droneLocation.get(0).getFly_latitude());
            location.setLongitude(droneLocation.get(0).getFly_longitude());
            mMap.updateDroneGPSLocation(location);
        }
    }

    /**
     * Has to run after setContentView, because the views are looked up in the inflated layout.
     */
    private void initView() {
        mMap = (TextureMapView) findViewById(R.id.map);
        mBackBtn = (Button) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }

    /**
     * Passes the destroy event on to the map view so it follows the activity lifecycle.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        mMap.onDestroy();
    }
}
