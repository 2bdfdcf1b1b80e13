/*
 * Runs the first-launch welcome: a ViewPager of three inflated title/subtitle pages, a dot
 * indicator that follows the selected page, a start button, a skip link and two legal links.
 * onCreate builds the pages before the pager adapter is set, so getCount sees all three. It also
 * posts one auto-advance to the next page after 3000 ms, which a drag or onDestroy clears. Start,
 * skip and back all lead into proceedToNextScreen, which either opens AllFeatureGuideActivity or
 * enables guides itself, resets the flashlight and finishes.
 */
package com.zalrano.ledflashlight.washer.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormerio.app.framework.activity.HSActivity;
import com.zalrano.ledflashlight.washer.FlashlightActivity;
import com.zalrano.ledflashlight.washer.util.GuideAlertUtils;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.zalrano.ledflashlight.washer.util.WebPageLauncher;
import com.sunspotmix.torch.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends HSActivity {

    private WelcomePageIndicator pageIndicator;
    private List<View> pageViews = new ArrayList<View>();
    /**
     * Package-private so AutoAdvanceRunnable can read and move it.
     */
    ViewPager viewPager;

    private TextView startButton;

    /**
     * Parallel to subtitleResIds: entry i of each fills page i, so both arrays must be the same
     * length. Their three entries match the three indicator dots.
     */
    private static final int[] titleResIds = new int[]{
            R.string.welcome_swipe_title,
            R.string.welcome_quick_to_light_title,
            R.string.welcome_flashlight_tips_title};

    private static final int[] subtitleResIds = new int[]{
            R.string.welcome_swipe_subtitle,
            R.string.welcome_quick_to_light_subtitle,
            R.string.welcome_flashlight_tips_subtitle};

    private static final int[] emptyIntArray = new int[0];

    private Handler handler = new Handler();

    private void initIndicatorAndStart() {
        pageIndicator = (WelcomePageIndicator) findViewById(R.id.indicator);

        startButton = (TextView) findViewById(R.id.start_button);
        startButton.setText(R.string.welcome_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedToNextScreen();
            }
        });
    }

    private void setupLegalLinks() {
        TextView legalLinks = (TextView) findViewById(R.id.welcome_guide_privacy_policy);
        legalLinks.getPaint().setFlags(8);
        legalLinks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebPageLauncher.open(WelcomeActivity.this, Utils.getPrivacyPolicyIntent());
            }
        });
        legalLinks = (TextView) findViewById(R.id.welcome_guide_terms_of_service);
        legalLinks.getPaint().setFlags(8);
        legalLinks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebPageLauncher.open(WelcomeActivity.this, Utils.getTermsOfServiceIntent());
            }
        });
    }

    private void setupViewPager() {
        // The views themselves serve as the page keys. instantiateItem adds and returns the stored
        // view, isViewFromObject compares by identity, and destroyItem only detaches it, so pages
        // stay in pageViews and are reused rather than reinflated.
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) pageViews.get(position));
            }

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView((View) pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        };

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int pageIndex) {
                // The parameter named pageIndex holds the scroll state, and 1 is
                // ViewPager.SCROLL_STATE_DRAGGING. Once the user drags, the pending auto-advance
                // is dropped.
                if (pageIndex == 1) {
                    handler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pageIndex) {
                // pageIndicator is assigned in initIndicatorAndStart, which onCreate runs after
                // this listener is added.
                pageIndicator.setIndex(pageIndex);
            }
        });
        // Swap in a scroller with a fixed duration to slow down page transitions
        try {
            // Reflection on the pager's private mScroller field. If the field is absent or cannot
            // be set, the catches leave the pager's default scroller in place.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(this);
            scroller.setDuration(960);
            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        viewPager.setAdapter(pagerAdapter);
    }

    private void initPageDefaults() {
        for (int i = 0; i < titleResIds.length; i++) {
            // The pager is passed as parent with attachToRoot false, so the page gets matching
            // layout params but is added later by the adapter.
            View page = getLayoutInflater().inflate(R.layout.welcome_page, viewPager, false);
            ((TextView) page.findViewById(R.id.welcome_page_title)).setText(titleResIds[i]);
            ((TextView) page.findViewById(R.id.welcome_page_subtitle)).setText(subtitleResIds[i]);
            pageViews.add(page);
        }
    }

    private void proceedToNextScreen() {
        // When the all-feature guide opens, enabling guides is left to its OK action, which calls
        // enableGuides. Otherwise they are enabled here before leaving.
        if (GuideAlertUtils.isAllFeatureGuideShown()) {
            startActivity(new Intent(this, AllFeatureGuideActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            WelcomeGuideConfig.enableGuides();
        }
        // resetLight is skipped when no FlashlightActivity instance is available.
        if (FlashlightActivity.getInstance() != null) {
            FlashlightActivity.getInstance().resetLight();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // When remote config disables back, the press is ignored. Otherwise the default handling
        // runs, followed by the same exit path as start and skip.
        if (!WelcomeGuideConfig.isBackButtonDisabled()) {
            super.onBackPressed();
            proceedToNextScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        initPageDefaults();
        setupViewPager();
        initIndicatorAndStart();
        setupLegalLinks();

        TextView skip = (TextView) findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedToNextScreen();
                int i = viewPager.getCurrentItem() + 1;
            }
        });
        // Moves on to the next page by itself, unless the user drags first.
        handler.postDelayed(new AutoAdvanceRunnable(this), 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any auto-advance still queued, so it cannot run against this destroyed activity's
        // pager.
        handler.removeCallbacksAndMessages(null);
    }
}
