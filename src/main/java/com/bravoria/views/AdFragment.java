/*
 * Hosts one express ad view inside the fragment's FrameLayout root and reports ad clicks and shows
 * to an optional listener. On each resume, showIfNeeded calls show until an ad has been shown,
 * unless the "ACB_PHONE_MESSAGE_AD_SHOW" argument is false. show takes the root view, and initAd
 * builds and wires the ad view only once. onDestroy detaches and destroys that view.
 */
package com.bravoria.views;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravoria.call.R;

import net.vallara.ads.base.ContainerView;
import net.vallara.ads.expressads.AcbExpressAdView;

public class AdFragment extends Fragment {

  private FrameLayout container;

  private AcbExpressAdView adView;

  private AdFragmentListener listener;

  private String placement;

  /**
   * Set only by the onAdShown callback and never reset, so after an ad has shown, later resumes
   * skip show().
   */
  private boolean adShown;

  public interface AdFragmentListener {
    void onAdClicked();

    void onAdShown();

    void onAdAttached();
  }

  private void initAd(Context context) {
    if(adView == null) {
      // The placement is read from the fragment arguments, so those arguments must be set before
      // the fragment first resumes.
      placement = getArguments().getString("ad_placement");
      adView = new AcbExpressAdView(context, placement);
      ContainerView.CustomLayout containerView = new ContainerView.CustomLayout(R.layout.acb_phone_alert_ad_card_big);
      containerView.setActionId(R.id.ad_call_to_action);
      containerView.setCornerId(R.id.ad_conner);
      containerView.setTitleId(R.id.ad_title);
      containerView.setSubtitleId(R.id.ad_subtitle);
      containerView.setIconId(R.id.ad_icon);
      containerView.setPrimaryId(R.id.ad_cover_img);
      adView.setCustomLayout(containerView);
      adView.setAutoSwitchAd(true);
      adView.setExpressAdViewListener(new AcbExpressAdView.AcbExpressAdViewListener() {
        @Override
        public void onAdClicked(AcbExpressAdView expressAdView) {
          if(listener != null) {
            listener.onAdClicked();
          }
        }

        @Override
        public void onAdShown(AcbExpressAdView expressAdView) {
          // onAdAttached is called right before onAdShown, every time the view reports an ad
          // shown.
          adShown = true;
          if(listener != null) {
            listener.onAdAttached();
            listener.onAdShown();
          }
        }
      });
      // Added at once: the view loads its first ad when attached, and the host shows its
      // container when an ad is shown.
      adView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      container.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    }
  }

  private void showIfNeeded(){
    if(!adShown && getArguments().getBoolean("ACB_PHONE_MESSAGE_AD_SHOW", true)){
      show();
    }
  }

  public void show() {
    if(container == null) {
      // getView() returns the root inflated in onCreateView, so that layout's root must be a
      // FrameLayout for this cast. It is non-null only after onCreateView has run.
      container = (FrameLayout) getView();
    }
    initAd(getActivity());
  }

  public void setListener(AdFragmentListener listener) {
    this.listener = listener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.acb_phone_ad_fragment, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Teardown runs only if an ad view was built, and it removes the view from its container
    // before destroying it.
    if(adView != null) {
      container.removeAllViews();
      container = null;
      adView.destroy();
      adView = null;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    showIfNeeded();
  }
}
