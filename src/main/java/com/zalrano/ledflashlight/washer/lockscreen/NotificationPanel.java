/*
 * Drives the lock screen's notification page, keeping a RecyclerView of notification cards with an
 * optional native ad card and a trailing clear-all card. Notification changes arrive from the
 * NotificationMonitor singleton's change listener or from a NOTIFICATION_REFRESH_REQUEST event.
 * Either one goes through a Handler that limits refreshes to about one per second. Each refresh
 * merges the monitor's list into the adapter, newest first, then places the ad and the clear card.
 * After any change to the list, NOTIFICATION_REFRESHED is broadcast. The page falls back to a
 * permission prompt when notification access is off, and calls the page listener to switch pages
 * after an ad click, an opened notification or the back button.
 */
package com.zalrano.ledflashlight.washer.lockscreen;

import com.tormerio.commons.utils.DataBundle;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Logger;
import net.vallara.common.config.ConfigStore;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrano.ledflashlight.washer.manager.NotificationMonitor;
import com.zalrano.ledflashlight.washer.lockscreen.item.AdItem;
import com.zalrano.ledflashlight.washer.lockscreen.item.LockerItem;
import com.zalrano.ledflashlight.washer.lockscreen.item.NativeAdHolder;
import com.zalrano.ledflashlight.washer.lockscreen.item.NotificationItem;
import com.zalrano.ledflashlight.washer.lockscreen.item.PlaceholderItem;
import com.zalrano.ledflashlight.washer.lockscreen.view.DateTimeView;
import com.zalrano.ledflashlight.washer.lockscreen.view.NotificationFilterAppSelectView;
import com.zalrano.ledflashlight.washer.util.WasherSettings;
import com.zalrano.ledflashlight.washer.AdAnalytics;
import com.sunspotmix.torch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;

public class NotificationPanel implements NotificationObserver {
    /**
     * Used for permission checks, for opening notification settings and for knowing whether the
     * notification page is showing.
     */
    private LockScreenActivity activity;
    /**
     * The one loaded ad card; null while nothing is loaded, and set back to null when the ad
     * expires so that loadAd can fetch another.
     */
    private AdItem adItem;
    /**
     * Set while a load is in flight, so a second loadAd call does not start a parallel request.
     */
    private boolean adLoading = false;
    /**
     * Counts ad loads that returned at least one ad.
     */
    private int adLoadCount = 0;
    public NotificationAdapter adapter;
    public View backButton;
    private TimeComparator comparator;
    public View filterButton;
    public View filterContainer;
    public RecyclerView messageList;
    /**
     * Receives page switches: 0 after an ad click or an opened notification, 1 from the back
     * button. Only the back button checks it for null.
     */
    private LockScreenActivity.PageSelectListener listener;
    public View permissionLayout;

    /**
     * Orders items newest first, so after sorting the most recent notification sits at index 0.
     */
    class TimeComparator implements Comparator {
        public int compareByTime(LockerItem lhs, LockerItem rhs) {
            long lhsTime = lhs.getTime();
            long rhsTime = rhs.getTime();
            // A larger time sorts earlier: times 5 and 3 give -1, so the item at 5 comes before
            // the item at 3.
            return lhsTime > rhsTime ? -1 : lhsTime == rhsTime ? 0 : 1;
        }

        public int compare(Object lhs, Object rhs) {
            return compareByTime((LockerItem) lhs, (LockerItem) rhs);
        }
    }

    private class ClearViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;

        public ClearViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(com.bravoria.call.R.id.icon);
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout adContainer;
        public net.vallara.ads.base.ContainerView.NativeAdView adView;
        public AcbNativeAdPrimaryView coverView;

        /**
         * Builds the native ad view in code around the inflated card and registers its icon,
         * title, subtitle, cover and call-to-action views, so that a later bindAd can fill them.
         */
        public AdViewHolder(View itemView) {
            super(itemView);
            this.adContainer = (FrameLayout) itemView.findViewById(R.id.ad_container);
            View adCard = LayoutInflater.from(itemView.getContext()).inflate(R.layout.notification_ad_card, this.adContainer, false);
            this.adView = new net.vallara.ads.base.ContainerView.NativeAdView(itemView.getContext());
            this.adView.setContentView(adCard);
            this.adView.setAdIconView((AcbNativeAdIconView) adCard.findViewById(com.bravoria.chargingad.R.id.ad_icon));
            this.adView.setAdTitleView((TextView) adCard.findViewById(com.bravoria.chargingad.R.id.ad_title));
            this.adView.setAdSubTitleView((TextView) adCard.findViewById(R.id.ad_content));
            this.coverView = (AcbNativeAdPrimaryView) adCard.findViewById(com.bravoria.chargingad.R.id.ad_cover_img);
            this.adView.setAdPrimaryView(this.coverView);
            this.adView.setAdActionView((TextView) adCard.findViewById(com.bravoria.chargingad.R.id.ad_call_to_action));
            this.adContainer.addView(this.adView);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        View deleteButton;
        ImageView icon;
        DateTimeView timeView;
        TextView text;
        TextView title;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(com.bravoria.call.R.id.icon);
            this.title = (TextView) itemView.findViewById(com.bravoria.call.R.id.title);
            this.text = (TextView) itemView.findViewById(com.bravoria.call.R.id.text);
            this.deleteButton = itemView.findViewById(R.id.delete);
            this.timeView = (DateTimeView) itemView.findViewById(com.bravoria.call.R.id.time);
        }
    }

    /**
     * Owns the ordered item list: notifications (type 1), then at most one ad (type 2) and the
     * clear card (type 3). The last two are the "special" types that countNormal leaves out.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private Handler handler;
        private List<LockerItem> items;
        private NotificationMonitor.NotificationChangeListener appListener;
        private PackageManager packageManager;
        private PlaceholderItem clearItem;

        NotificationAdapter(Context context) {
            // Message 100 runs a refresh. Message 101 has no handler of its own and only marks
            // that a refresh happened within the last second.
            this.handler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 100:
                            // Drops any other queued refresh, so a burst of requests collapses
                            // into the one run now.
                            removeMessages(100);
                            NotificationAdapter.this.handler.sendEmptyMessageDelayed(101, 1000);
                            NotificationAdapter.this.refreshItems();
                            return;
                        default:
                            return;
                    }
                }
            };
            // Every notification change, whether added or removed, goes through scheduleRefresh
            // instead of refreshing directly.
            this.appListener = new NotificationMonitor.NotificationChangeListener() {
                @Override
                public void onNotificationsChanged(boolean isAdd) {
                    Logger.debug("NotificationMgrTag", "onAppNotificationChanged isAdd == " + isAdd);
                    NotificationAdapter.this.scheduleRefresh();
                }
            };
            this.context = context;
            this.items = new ArrayList();
            // Registers as the monitor's one change listener; clearListener detaches it again.
            NotificationMonitor.getInstance().setChangeListener(this.appListener);
            this.packageManager = context.getPackageManager();
            this.clearItem = new PlaceholderItem();
        }

        /**
         * Returns the items of the second list that are absent from the first, judged by the
         * items' equals and hashCode. Order is lost and duplicates collapse.
         */
        private List<LockerItem> subtractItems(List<LockerItem> minuendItems, List<LockerItem> subtractItems) {
            Set<LockerItem> minuend = new HashSet(minuendItems);
            Set<LockerItem> subtract = new HashSet(subtractItems);
            subtract.removeAll(minuend);
            return new ArrayList(subtract);
        }

        /**
         * Removes one entry. When no notification cards remain, it also drops the clear card so
         * that the list is not left with only a clear-all button.
         */
        private void removeItem(LockerItem info) {
            this.items.remove(info);
            if (countNormal() == 0) {
                this.items.remove(this.clearItem);
            }
            notifyDataSetChanged();
            NotificationCenter.sendNotification("NOTIFICATION_REFRESHED");
        }

        /**
         * Does nothing when there is no holder or native ad. Otherwise it binds the ad and hooks
         * its click and expiry callbacks.
         */
        private void bindAdItem(AdViewHolder viewHolder, AdItem info) {
            if (info != null && info.getAdHolder() != null) {
                net.vallara.ads.base.AdItem ad = info.getAdHolder().nativeAd;
                if (ad != null) {
                    if (!info.selected) {
                        info.selected = true;
                    }
                    viewHolder.adView.bindAd(ad, false);
                    ad.setClickListener(new net.vallara.ads.base.Ad.ClickListener() {
                        @Override
                        public void onAdClicked(net.vallara.ads.base.Ad clickedAd) {
                            Logger.debug("NotificationAD", "onAdClick..... ");
                            NotificationPanel.this.listener.onPageSelected(0);
                        }
                    });
                    // On expiry the card is removed from the list, its holder is released and the
                    // field is cleared, in that order, and only then is a fresh ad requested.
                    ad.setExpiryListener(new net.vallara.ads.base.Ad.ExpiryListener() {
                        @Override
                        public void onAdExpired(net.vallara.ads.base.Ad expiredAd) {
                            Logger.debug("NotificationAD", "onAdExpired..... ");
                            removeItem(NotificationPanel.this.adItem);
                            NotificationPanel.this.adItem.getAdHolder().release();
                            NotificationPanel.this.adItem = null;
                            NotificationPanel.this.loadAd();
                        }

                        @Override
                        public void onAdWillExpire(net.vallara.ads.base.Ad expiringAd) {
                            Logger.debug("NotificationAD", "onAdWillExpired..... ");
                        }
                    });
                }
            }
        }

        /**
         * Fills a notification card, falling back to package data where the notification lacks it:
         * the app icon when there is no large icon, the app label when there is no title, and the
         * ticker text when there is no text.
         */
        private void bindNotificationItem(final ItemViewHolder viewHolder, final NotificationItem info) {
            if (info.notification.largeIcon != null) {
                try {
                    viewHolder.icon.setImageBitmap(info.notification.largeIcon);
                } catch (OutOfMemoryError e) {
                }
            } else {
                try {
                    viewHolder.icon.setImageDrawable(this.packageManager.getApplicationIcon(info.packageName));
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(info.title)) {
                try {
                    viewHolder.title.setText(this.packageManager.getApplicationLabel(this.packageManager.getApplicationInfo(info.packageName, 0)));
                } catch (PackageManager.NameNotFoundException e2) {
                    e2.printStackTrace();
                }
            } else {
                viewHolder.title.setText(info.title);
            }
            if (TextUtils.isEmpty(info.text)) {
                viewHolder.text.setText(info.notification.tickerText);
            } else {
                viewHolder.text.setText(info.text);
            }
            // A when of 0 means the notification has no timestamp, so the time view is blanked
            // instead of showing a time.
            if (info.notification.when != 0) {
                viewHolder.timeView.setTime(info.notification.when);
            } else {
                viewHolder.timeView.setText("");
            }
            viewHolder.itemView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Only a notification that actually opened is removed and the page switched;
                    // if open returns false, the card stays.
                    if (info.open()) {
                        NotificationAdapter.this.removeItem(info);
                        NotificationPanel.this.listener.onPageSelected(0);
                    }
                }
            });
            viewHolder.deleteButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Logger.debug("NotificationMgrTag", "onAppNotificationChanged delete icon clicked");
                    info.dismiss();
                    NotificationAdapter.this.removeItem(info);
                }
            });
        }

        /**
         * Inserts the ad after the notification cards, at index min(normal count, 3): with 5
         * notifications it goes to index 3, and with 2 it goes to index 2. When no ad is loaded,
         * it starts a load instead.
         */
        private void addAdItem() {
            if (NotificationPanel.this.adItem != null) {
                if (!this.items.contains(NotificationPanel.this.adItem)) {
                    int count = countNormal();
                    if (count > 3) {
                        this.items.add(3, NotificationPanel.this.adItem);
                        return;
                    } else {
                        this.items.add(count, NotificationPanel.this.adItem);
                        return;
                    }
                }
                return;
            }
            NotificationPanel.this.loadAd();
        }

        protected LockerItem getItem(int index) {
            return (LockerItem) this.items.get(index);
        }

        /**
         * Without notification-listener permission, nothing is scheduled. Otherwise a refresh runs
         * at once, unless one ran within the last second (message 101 pending), in which case it
         * is delayed by 1000 ms.
         */
        protected void scheduleRefresh() {
            if (!NotificationMonitor.isListenerEnabled(NotificationPanel.this.activity)) {
                Logger.info("NotificationMgrTag", "no Notification Permission, not need refresh !! ");
            } else {
                Message message = Message.obtain();
                message.what = 100;
                Logger.debug("NotificationMgrTag", "notification changed and to refresh and set list view");
                if (this.handler.hasMessages(101)) {
                    this.handler.sendMessageDelayed(message, 1000);
                } else {
                    this.handler.sendMessage(message);
                }
            }
        }

        protected void addItems(List<LockerItem> items) {
            this.items.addAll(items);
        }

        protected List<LockerItem> getItems() {
            return this.items;
        }

        /**
         * True only for ad (2) and clear (3) entries; a position past the end counts as not
         * special.
         */
        public boolean isSpecialItem(int position) {
            if (position >= getCount()) {
                return false;
            }
            int type = getItem(position).getType();
            if (type != 2 && type != 3) {
                return false;
            }
            return true;
        }

        protected void clearItems() {
            this.items.clear();
        }

        protected int getCount() {
            Logger.debug("NotificationMgrTag", "getCount == " + this.items.size());
            return this.items.size();
        }

        /**
         * Merges the monitor's current list into the adapter. An empty list, or a list that has
         * shrunk below its size, is simply replaced by the sorted new list. Otherwise only the
         * difference is applied, so existing entries keep their places.
         */
        protected void refreshItems() {
            List newItems = NotificationMonitor.getInstance().getNotifications();
            // This is the adapter's own list, not a copy, so the insertions below change it while
            // it is being scanned.
            List<LockerItem> oldItems = getItems();
            // The count includes any ad and clear entries, so it is compared against a list that
            // holds only notifications.
            if (getCount() == 0 || getCount() > newItems.size()) {
                clearItems();
                Collections.sort(newItems, NotificationPanel.this.comparator);
                addItems(newItems);
            } else {
                List listAdd = subtractItems(oldItems, newItems);
                // Removes entries that the monitor no longer reports. Any ad or clear entry absent
                // from the new list is removed here too and added back after the merge.
                List listDelete = subtractItems(newItems, oldItems);
                Logger.debug("NotificationMgrTag", "refresh diff size == " + listAdd.size());
                Logger.debug("NotificationMgrTag", "refresh del size == " + listDelete.size());
                this.items.removeAll(listDelete);
                Collections.sort(listAdd, NotificationPanel.this.comparator);
                if (listAdd.size() > 0) {
                    // Goes from the oldest new item to the newest. Each one is inserted before the
                    // first existing entry with an older time, or appended after the last entry if
                    // none is older.
                    for (int i = listAdd.size() - 1; i >= 0; i--) {
                        LockerItem tmp = (LockerItem) listAdd.get(i);
                        if (oldItems.size() == 0) {
                            this.items.add(0, tmp);
                        } else {
                            for (int j = 0; j < oldItems.size(); j++) {
                                if (((LockerItem) listAdd.get(i)).getTime() > ((LockerItem) oldItems.get(j)).getTime()) {
                                    this.items.add(j, tmp);
                                    break;
                                } else if (j == oldItems.size() - 1) {
                                    this.items.add(j + 1, tmp);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            addAdItem();
            // The clear card always goes last, and only when at least one notification card
            // exists.
            if (countNormal() > 0) {
                this.items.add(this.clearItem);
            }
            Logger.debug("NotificationMgrTag", "refresh size == " + this.items.size());
            notifyDataSetChanged();
            NotificationCenter.sendNotification("NOTIFICATION_REFRESHED");
        }

        public int countSpecial() {
            int special = 0;
            for (int i = 0; i < getCount(); i++) {
                if (isSpecialItem(i)) {
                    special++;
                }
            }
            return special;
        }

        public int countNormal() {
            return getCount() - countSpecial();
        }

        public int getItemCount() {
            Logger.debug("NotificationMgrTag", "getItemCount == " + this.items.size());
            return this.items.size();
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * A position past the end reports type 0, which has no layout below.
         */
        public int getItemViewType(int position) {
            int type = 0;
            if (position >= getCount()) {
                Logger.debug("NotificationMgrTag", "getItemViewType 000 position == " + position);
            } else {
                LockerItem item = (LockerItem) this.items.get(position);
                Logger.debug("NotificationMgrTag", "getItemViewType 111 position == " + position + "  type == " + item.getType());
                type = item.getType();
            }
            return type;
        }

        /**
         * The clear card's icon clears everything; notifications and ads get their own binding.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LockerItem info = (LockerItem) this.items.get(position);
            Logger.debug("NotificationMgrTag", "onBindViewHolder position == " + position + "  info == " + info);
            switch (info.getType()) {
                case 1:
                    bindNotificationItem((ItemViewHolder) holder, (NotificationItem) info);
                    return;
                case 2:
                    bindAdItem((AdViewHolder) holder, (AdItem) info);
                    return;
                case 3:
                    ((ClearViewHolder) holder).icon.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            NotificationPanel.this.refreshList();
                        }
                    });
                    return;
                default:
                    return;
            }
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Logger.debug("NotificationMgrTag", "onCreateViewHolder viewType == " + viewType);
            RecyclerView.ViewHolder holder = null;
            View view;
            switch (viewType) {
                case 1:
                    view = LayoutInflater.from(this.context).inflate(R.layout.notification_item, parent, false);
                    holder = new ItemViewHolder(view);
                    break;
                case 2:
                    view = LayoutInflater.from(this.context).inflate(R.layout.notification_item_ad, parent, false);
                    holder = new AdViewHolder(view);
                    break;
                case 3:
                    view = LayoutInflater.from(this.context).inflate(R.layout.notification_item_clear, parent, false);
                    holder = new ClearViewHolder(view);
                    break;
            }
            return holder;
        }
    }

    /**
     * Cancels every monitored notification and empties the list. The only entry that can come back
     * is the ad, or a load is started if no ad is held.
     */
    private void refreshList() {
        NotificationMonitor.getInstance().cancelAll();
        this.adapter.clearItems();
        this.adapter.addAdItem();
        this.adapter.notifyDataSetChanged();
        NotificationCenter.sendNotification("NOTIFICATION_REFRESHED");
    }

    /**
     * Loads an ad only when three things hold: the remote config flag is on, notification access
     * is granted and the notification page is showing. It also needs no ad held and no load
     * running.
     */
    private void loadAd() {
        boolean shouldShowAd = ConfigStore.getBoolean(false, new String[]{"Application", "Notification", "ShowNotificationPageAds"})
                && NotificationMonitor.isListenerEnabled(this.activity) && this.activity.isOnNotificationPage();
        Logger.debug("NotificationAD", " should show ad: " + shouldShowAd);
        if (shouldShowAd && this.adItem == null && !this.adLoading) {
            this.adLoading = true;
            Logger.debug("NotificationAD", "Ad loading......");
            net.vallara.ads.nativead.AdsManager.getInstance().activatePlacements("");
            net.vallara.ads.nativead.AdsManager.createLoader("").load(1, new net.vallara.ads.nativead.PlacementLoader.PlacementCallback() {
                @Override
                public void onSuccess(net.vallara.ads.nativead.PlacementLoader placementLoader, List<net.vallara.ads.base.AdItem> ads) {
                    // Only the first returned ad is used. An empty result leaves adItem null, so a
                    // later loadAd can retry.
                    if (!ads.isEmpty()) {
                        Logger.debug("NotificationAD", "load Ad success." + ads.size());
                        NotificationPanel.this.adLoadCount = NotificationPanel.this.adLoadCount + 1;
                        NotificationPanel.this.adItem = new AdItem(new NativeAdHolder(ads.get(0)));
                        NotificationPanel.this.adapter.addAdItem();
                        NotificationPanel.this.adapter.notifyDataSetChanged();
                    }
                    // Reset in both callbacks, so that a finished load, whether it worked or
                    // failed, allows the next one.
                    NotificationPanel.this.adLoading = false;
                }

                @Override
                public void onFailure(net.vallara.ads.nativead.PlacementLoader placementLoader, net.vallara.common.utils.ErrorInfo error) {
                    if (error != null) {
                        Logger.debug("NotificationAD", "load Ad failed.");
                    }
                    // Reports the view event with a flag that is true only when no error object
                    // came back.
                    AdAnalytics.reportAdViewed("", error == null);
                    placementLoader.destroy();
                    NotificationPanel.this.adLoading = false;
                }
            });
        }
    }

    /**
     * Wires the page's views and builds the adapter, which registers itself with the monitor. It
     * ends with updateVisibility, which needs the adapter to exist because it may schedule a
     * refresh.
     */
    public NotificationPanel(LockScreenActivity activity, View root) {
        this.activity = activity;
        this.comparator = new TimeComparator();
        this.filterButton = root.findViewById(R.id.notification_filter_btn);
        this.backButton = root.findViewById(R.id.notification_back_btn);
        this.messageList = (RecyclerView) root.findViewById(R.id.notification_message_list);
        this.filterButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // filterContainer is assigned later in this constructor. This handler reads it
                // only on click, by which time the assignment has run.
                NotificationPanel.this.filterContainer.setVisibility(View.VISIBLE);
                NotificationPanel.this.filterContainer.findViewById(R.id.notification_filter_ok_btn).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ((NotificationFilterAppSelectView) NotificationPanel.this.filterContainer.findViewById(R.id.select_panel)).saveSelection();
                        NotificationPanel.this.filterContainer.setVisibility(View.GONE);
                        NotificationPanel.this.adapter.scheduleRefresh();
                    }
                });
                NotificationPanel.this.filterContainer.findViewById(R.id.notification_filter_cancel_btn).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ((NotificationFilterAppSelectView) NotificationPanel.this.filterContainer.findViewById(R.id.select_panel)).refreshSelection();
                        NotificationPanel.this.filterContainer.setVisibility(View.GONE);
                    }
                });
            }
        });
        this.backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (NotificationPanel.this.listener != null) {
                    NotificationPanel.this.listener.onPageSelected(1);
                }
            }
        });
        this.permissionLayout = root.findViewById(R.id.notification_permission_layout);
        this.filterContainer = root.findViewById(R.id.notification_filter_container);
        root.findViewById(R.id.notification_permission_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Opens notification access settings with request code 11.
                activity.openNotificationSettings(11);
            }
        });
        this.adapter = new NotificationAdapter(activity);
        this.messageList.setAdapter(this.adapter);
        this.messageList.setLayoutManager(new LinearLayoutManager(activity));
        this.messageList.setItemAnimator(new DefaultItemAnimator());
        updateVisibility();
    }

    /**
     * Subscribes to refresh-request events. Each request then goes through scheduleRefresh, which
     * limits the rate, until unregister is called.
     */
    public void requestRefresh() {
        NotificationCenter.addObserver("NOTIFICATION_REFRESH_REQUEST", this);
    }

    public void setListener(LockScreenActivity.PageSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(String eventName, DataBundle bundle) {
        switch (eventName) {
            case "NOTIFICATION_REFRESH_REQUEST":
                this.adapter.scheduleRefresh();
                return;
            default:
                return;
        }
    }

    public void unregister() {
        NotificationCenter.removeObserver(this);
    }

    /**
     * With access granted, it shows the list and refreshes it. Without access, the permission
     * prompt appears only if the config flag allows; otherwise the visibility stays unchanged.
     */
    void updateVisibility() {
        if (NotificationMonitor.isListenerEnabled(this.activity)) {
            this.messageList.setVisibility(View.VISIBLE);
            this.filterButton.setVisibility(View.VISIBLE);
            this.permissionLayout.setVisibility(View.GONE);
            this.adapter.scheduleRefresh();
        } else if (ConfigStore.getBoolean(false, new String[]{"Application", "Notification", "ShowNotificationPageAlert"})) {
            this.messageList.setVisibility(View.GONE);
            this.filterButton.setVisibility(View.GONE);
            this.permissionLayout.setVisibility(View.VISIBLE);
        }
    }

    void refreshAd() {
        loadAd();
    }

    /**
     * Counts notification cards (type 1) that are newer than the stored show time; ad and clear
     * entries are never counted.
     */
    public int countRecent() {
        int count = 0;
        List<LockerItem> items = this.adapter.getItems();
        long time = WasherSettings.getNotificationShowTime();
        for (LockerItem item : items) {
            if (item.getType() == 1 && item.getTime() > time) {
                count++;
            }
        }
        return count;
    }

    public void clearListener() {
        NotificationMonitor.getInstance().setChangeListener(null);
    }
}
