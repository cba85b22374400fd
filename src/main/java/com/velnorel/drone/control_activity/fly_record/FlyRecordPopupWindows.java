/*
 * Shows saved flight records as text lines in a full-screen popup list. The constructor inflates
 * the layout, gives the list view an ArrayAdapter of strings and makes the close button dismiss
 * the popup. showAtLocation reloads every record from the application's LiteOrm database, highest
 * id first, and formats each one before the window is shown.
 */
package com.velnorel.drone.control_activity.fly_record;

import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.velnorel.drone.MyApplication;
import com.velnorel.drone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 飞行记录列表，新的在前；每次显示时重新查询。
 */
public class FlyRecordPopupWindows extends PopupWindow {

    private final MyApplication application;
    private final ArrayAdapter<String> adapter;

    public FlyRecordPopupWindows(MyApplication application) {
        super(application);
        this.application = application;
        View contentView = LayoutInflater.from(application).inflate(R.layout.popup_windows_fly_record, null);
        setContentView(contentView);
        adapter = new ArrayAdapter<>(application, R.layout.item_fly_record, new ArrayList<String>());
        ((ListView) contentView.findViewById(R.id.fly_record_list)).setAdapter(adapter);
        contentView.findViewById(R.id.fly_record_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        List<FlyRecordBean> records = application.getLiteOrm().query(new QueryBuilder<>(FlyRecordBean.class)
                .appendOrderDescBy("id"));
        // Clearing first keeps records from the previous showing from being repeated, so the list
        // always matches the database at the moment of showing.
        adapter.clear();
        for (FlyRecordBean record : records) {
            // Locale.US keeps a dot as the decimal separator on any device. For example, distance
            // 12.345 prints as 12.3m and latitude 31.2 prints as 31.200000.
            adapter.add(String.format(Locale.US, "%s\nDistance: %.1fm  Altitude: %.1fm\nH.Speed: %.1fm/s  V.Speed: %.1fm/s\nPosition: %.6f, %.6f",
                    record.getFly_data(), record.getFly_distance(), record.getFly_altitude(),
                    record.getFly_horizontal_speed(), record.getFly_vertical_speed(),
                    record.getFly_latitude(), record.getFly_longitude()));
        }
        // The adapter is refilled before the window appears, so the popup does not open showing
        // the previous contents.
        super.showAtLocation(parent, gravity, x, y);
    }
}
