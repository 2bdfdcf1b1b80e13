/*
 * Lists installed apps in a three-column grid and lets the user toggle which ones are selected for
 * notifications. The working selection lives in each AppInfo2's selected flag. refreshSelection
 * sets the flags from the package list fetched from AppListManager, and taps on items flip them.
 * saveSelection collects the flagged packages back into that list and hands them to
 * AppListManager. NotificationObserver events reach onReceive, which acts on none of them.
 */
package com.zalrano.ledflashlight.washer.lockscreen.view;

import com.tormerio.commons.utils.DataBundle;
import com.tormerio.commons.notification.NotificationObserver;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrano.ledflashlight.washer.manager.AppListManager;
import com.zalrano.ledflashlight.washer.lockscreen.AppInfo2;
import com.zalrano.ledflashlight.washer.lockscreen.AppInfoComparator;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.sunspotmix.torch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationFilterAppSelectView extends RecyclerView implements NotificationObserver {
    private AppAdapter adapter;
    /**
     * Holds the saved package names: refreshSelection compares against it and saveSelection
     * refills it in place.
     */
    private List<String> selectedPackages;

    public NotificationFilterAppSelectView(Context context) {
        this(context, null);
    }

    public NotificationFilterAppSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotificationFilterAppSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        List<AppInfo2> apps = AppListManager.getInstance().getInstalledApps();
        apps = sortApps(apps);
        selectedPackages = AppListManager.getInstance().getNotifyPackages();
        adapter = new AppAdapter(getContext(), apps);
        setAdapter(adapter);
        // Must run after the adapter exists, since it reads the adapter's list.
        refreshSelection();

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                switch (viewType) {
                    default:
                        return 1;
                }
            }
        });
        setLayoutManager(layoutManager);
        setVerticalFadingEdgeEnabled(true);
        setFadingEdgeLength(Utils.dpToPx(25f));
    }

    /**
     * Sorts a copy, so the order of the list passed in is untouched. The copy holds the same
     * AppInfo2 objects, so selection flags set here also show through that list.
     */
    private List<AppInfo2> sortApps(List<AppInfo2> apps) {
        List<AppInfo2> appInfoList = new ArrayList<>();
        appInfoList.addAll(apps);
        Collections.sort(appInfoList, new AppInfoComparator());
        return appInfoList;
    }

    public void saveSelection() {
        List<AppInfo2> allApps = adapter.getApps();
        List<String> notifyApps = new ArrayList<>();
        // Packages are collected in display order, and with nothing selected an empty list is
        // saved.
        for (AppInfo2 app : allApps) {
            if (app.isSelected()) {
                notifyApps.add(app.getPackageName());
            }
        }

        // Changes the very list object that getNotifyPackages returned.
        selectedPackages.clear();
        selectedPackages.addAll(notifyApps);
        AppListManager.getInstance().setNotifyPackages(notifyApps);
    }

    @Override
    public void onReceive(String eventName, DataBundle event) {
        switch (eventName) {
            default:
                break;
        }
    }

    public void refreshSelection() {
        // Resets every flag to the saved list, discarding taps not yet saved. The contains call
        // scans the saved list once for each app.
        List<AppInfo2> allApps = adapter.getApps();
        for (AppInfo2 app : allApps) {
            if (selectedPackages.contains(app.getPackageName())) {
                app.setSelected(true);
            } else {
                app.setSelected(false);
            }
        }
        // Rebinds all items so their icons match the new flags.
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<AppInfo2> apps;

        /**
         * Returns the adapter's own list rather than a copy, so callers change the flags that are
         * shown.
         */
        public List<AppInfo2> getApps() {
            return apps;
        }

        AppAdapter(Context context, List<AppInfo2> apps) {
            this.context = context;
            this.apps = apps;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AppInfo2 app = apps.get(position);
            ((AppViewHolder) holder).icon.setImageDrawable(app.getIcon());
            ((AppViewHolder) holder).label.setText(app.getName());
            ((AppViewHolder) holder).checkBox.setTag(app.getPackageName());
            // Each bind shows the item's flag, so a tapped but unsaved item keeps its state when
            // it is rebound.
            if (!app.isSelected()) {
                ((AppViewHolder) holder).checkBox.setImageResource(R.drawable.setting_notification_unselected);
                app.setSelected(false);
            } else {
                ((AppViewHolder) holder).checkBox.setImageResource(R.drawable.setting_notification_selected);
                app.setSelected(true);
            }
            // A fresh listener is set on each bind, so a recycled holder toggles the app it
            // currently shows. A tap changes only the flag and icon until saveSelection runs.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!app.isSelected()) {
                        ((AppViewHolder) holder).checkBox.setImageResource(R.drawable.setting_notification_selected);
                        app.setSelected(true);
                    } else {
                        ((AppViewHolder) holder).checkBox.setImageResource(R.drawable.setting_notification_unselected);
                        app.setSelected(false);
                    }
                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int resource = R.layout.layout_apps_item_view;
            // attachToRoot is false because RecyclerView adds the item view itself.
            View view = LayoutInflater.from(context).inflate(resource, parent, false);
            return new AppViewHolder(view);

        }

        /**
         * Looks up its three child views once per holder, so binds avoid repeated findViewById
         * calls.
         */
        private class AppViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            ImageView checkBox;
            TextView label;

            AppViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.item_app_icon);
                checkBox = (ImageView) itemView.findViewById(R.id.item_app_select);
                label = (TextView) itemView.findViewById(R.id.item_app_name);
            }
        }
    }
}
