/*
 * Builds a three-page ViewPager over fixed views, starts it on the time page and keeps a
 * BottomBarController and a NotificationPanel in step with the pages. Swiping and requests from
 * the panel through PageSelectListener lead to the same outcome: page 0 closes the activity, and
 * any other page is moved to. Touches on the bottom container are fed to the bar, which follows
 * the finger and, when released far enough up, is told to act for the current page. The panel
 * refreshes its ad and visibility on resume, on reaching the notification page and after the
 * settings screen returns.
 */
package com.zalrano.ledflashlight.washer.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sunspotmix.torch.R;
import com.zalrano.ledflashlight.washer.lockscreen.view.NotificationGuideFloatingWindow;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.zalrano.ledflashlight.washer.util.WasherSettings;

import java.util.Date;

/**
 * The lock screen shown when the screen turns off: three pages, swiped sideways. Page 0 is empty and
 * unlocks (the activity closes), page 1 shows the time, page 2 lists the notifications. Below them the
 * slide bar, pulled up, opens the phone from the time page and the camera from the notification page.
 */
public class LockScreenActivity extends Activity {
    /** Told which page to go to; page 0 unlocks. */
    public interface PageSelectListener {
        /** Goes to the page. */
        void onPageSelected(int page);
    }

    private static final int PAGE_UNLOCK = 0;
    private static final int PAGE_MAIN = 1;
    private static final int PAGE_NOTIFICATIONS = 2;

    private ViewPager pager;
    private View[] pages;
    private NotificationPanel notificationPanel;
    private BottomBarController bottomBar;

    /**
     * Given to the notification panel so it can switch pages or unlock without holding the pager.
     * Selecting PAGE_UNLOCK finishes the activity instead of scrolling to the empty page.
     */
    private final PageSelectListener pageSelectListener = new PageSelectListener() {
        @Override
        public void onPageSelected(int page) {
            if (page == PAGE_UNLOCK) {
                finish();
            } else {
                pager.setCurrentItem(page, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setupLockScreenWindow(this);
        setContentView(R.layout.lock_screen_activity);

        LayoutInflater inflater = LayoutInflater.from(this);
        pager = Utils.findView(this, R.id.lock_screen_pager);
        View mainPage = inflater.inflate(R.layout.lock_screen_main_page, pager, false);
        View notificationPage = inflater.inflate(R.layout.lock_screen_notification_page, pager, false);
        // Page views are made once and reused by the adapter, so their order must match the PAGE_
        // constants. The unlock page is a bare View with nothing on it.
        pages = new View[] {new View(this), mainPage, notificationPage};
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Adds the prebuilt view and returns that same view as the page key, which is why
                // isViewFromObject compares by identity.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == PAGE_UNLOCK) {
                    finish();
                    return;
                }
                // Turns the pager index into the bar's index: 0 for the time page, 1 for the
                // notification page.
                bottomBar.onPageSelected(position - PAGE_MAIN);
                if (position == PAGE_NOTIFICATIONS) {
                    notificationPanel.refreshAd();
                    // Records the show time every time the notification page is reached, then
                    // offers the guide, which is shown at most once.
                    WasherSettings.saveNotificationShowTime();
                    showNotificationGuideOnce();
                }
            }
        });

        View bar = Utils.findView(this, R.id.lock_screen_bottom_container);
        bottomBar = new BottomBarController((ViewGroup) bar, (ViewGroup) Utils.findView(this, R.id.lock_screen_icon_layer));
        bar.setOnTouchListener(new SlideListener());
        notificationPanel = new NotificationPanel(this, notificationPage);
        notificationPanel.setListener(pageSelectListener);
        notificationPanel.requestRefresh();
        // Without this the pager would open on item 0, the empty unlock page. It comes after the
        // bar and the panel exist because the page listener uses both.
        pager.setCurrentItem(PAGE_MAIN, false);
        showTime(mainPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen brings the bar back and refreshes the panel's visibility and
        // ad.
        bottomBar.onShow();
        notificationPanel.updateVisibility();
        notificationPanel.refreshAd();
    }

    @Override
    protected void onDestroy() {
        // Stops the panel's updates and drops its reference to pageSelectListener before the
        // activity goes away.
        notificationPanel.unregister();
        notificationPanel.clearListener();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back returns from the notification page to the time page. On the time page it does
        // nothing, so back never leaves the lock screen.
        if (isOnNotificationPage()) {
            pager.setCurrentItem(PAGE_MAIN, true);
        }
    }

    /** Whether the notification page is showing. */
    public boolean isOnNotificationPage() {
        return pager.getCurrentItem() == PAGE_NOTIFICATIONS;
    }

    /** Opens the system's notification access settings, for the result under the request code. */
    public void openNotificationSettings(int requestCode) {
        // API 22 and up get the notification-listener settings screen by its action string; older
        // versions get the general settings screen.
        Intent intent = new Intent(Build.VERSION.SDK_INT >= 22 ? "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
                : "android.settings.SETTINGS");
        // A missing settings screen throws a RuntimeException such as ActivityNotFoundException,
        // which is swallowed so the lock screen stays up.
        try {
            startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            // no settings screen answers
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the result code, the panel rechecks its visibility, since notification access
        // may have changed in settings.
        notificationPanel.updateVisibility();
    }

    /**
     * Shows the time in the user's 12 or 24 hour format and the long date, once, when the activity
     * is created; neither is updated while the screen stays up.
     */
    private void showTime(View mainPage) {
        Date now = new Date();
        ((TextView) Utils.findView(mainPage, R.id.lock_screen_time)).setText(DateFormat.getTimeFormat(this).format(now));
        ((TextView) Utils.findView(mainPage, R.id.lock_screen_date)).setText(DateFormat.getLongDateFormat(this).format(now));
    }

    /** Passes a pull on the slide bar to the bar: it follows the finger and, pulled far enough, opens its app. */
    private class SlideListener implements View.OnTouchListener {
        /**
         * Raw y of the finger at ACTION_DOWN, kept for the move and up events of the same pull.
         */
        private float downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Distance from the press point in raw screen pixels; a negative value means the
            // finger moved up. On ACTION_DOWN it is computed against the previous downY and is not
            // used.
            int offset = (int) (event.getRawY() - downY);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    // Tells the bar which page it is acting for at the start of each pull, since
                    // the page may have changed since the last pull.
                    bottomBar.onPageSelected(pager.getCurrentItem() - PAGE_MAIN);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    bottomBar.onSlide(offset);
                    return true;
                case MotionEvent.ACTION_UP:
                    bottomBar.onDismiss();
                    // Only a pull of more than 120 dp upward counts. If 120 dp is 360 px, a pull
                    // from raw y 1500 to 1300 gives -200, which is not below -360, so the bar just
                    // returns to rest.
                    if (offset < -Utils.dpToPx(120)) {
                        // Passes the page index: 0 opens the phone from the time page, 1 opens the
                        // camera from the notification page.
                        bottomBar.onScrollChanged(300, pager.getCurrentItem() - PAGE_MAIN);
                    } else {
                        bottomBar.onShow();
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    private void showNotificationGuideOnce() {
        // The guide is marked as shown before it is displayed, so it appears only once even if the
        // page is reached again. A rapid repeat selection skips it without marking it.
        if (WasherSettings.shouldShowNotificationGuide() && !Utils.isRapidClick()) {
            WasherSettings.markNotificationGuideShown();
            NotificationGuideFloatingWindow guide = (NotificationGuideFloatingWindow) LayoutInflater.from(this)
                    .inflate(R.layout.lock_screen_notification_guide, null);
            guide.show(5000);
        }
    }
}
