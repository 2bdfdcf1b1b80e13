package com.zalrano.ledflashlight.washer.welcome;

// Moves the welcome pager to the next page with animation
class AutoAdvanceRunnable implements Runnable {
    final WelcomeActivity activity;

    AutoAdvanceRunnable(WelcomeActivity act) {
        activity = act;
    }

    @Override
    public void run() {
        // ViewPager clamps an index past the last page, so on the final page this does not move.
        activity.viewPager.setCurrentItem(activity.viewPager.getCurrentItem() + 1, true);
    }
}
