/*
 * Shows an about screen whose toolbar up arrow closes it. Tapping the privacy policy or terms row
 * passes an intent from Utils to WebPageLauncher, and tapping the feedback row builds a mailto
 * intent through sendEmail. The layout is set before the toolbar and rows are looked up because
 * each findViewById reads from it.
 */
package com.zalrano.ledflashlight.washer.settings;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.tormerio.app.framework.activity.HSAppCompatActivity;
import com.tormerio.commons.utils.Logger;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.zalrano.ledflashlight.washer.util.WebPageLauncher;
import com.sunspotmix.torch.R;

public class AboutActivity extends HSAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        toolbar.setTitle(R.string.about);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, com.bravoria.call.R.color.settings_activity_toolbar_bgn));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The left-pointing arrow is loaded first and is swapped for the mirrored one when
        // Utils.isRtl() reports a right-to-left layout.
        Drawable backDrawable = getResources().getDrawable(R.drawable.back_arrow);
        if (Utils.isRtl()) {
            backDrawable = getResources().getDrawable(R.drawable.back_arrow_rtl);
        }
        // SRC_ATOP recolors only the arrow's opaque pixels, so the arrow turns white and its
        // transparent background stays clear.
        backDrawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backDrawable);

        findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebPageLauncher.open(AboutActivity.this, Utils.getPrivacyPolicyIntent());
            }
        });

        findViewById(R.id.terms_of_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebPageLauncher.open(AboutActivity.this, Utils.getTermsOfServiceIntent());
            }
        });

        findViewById(R.id.feed_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty content becomes an empty EXTRA_TEXT body, so only the address and
                // subject are filled in.
                sendEmail("feedback@mail.example","Feedback","");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        final int id = item.getItemId();
        // The up arrow arrives as android.R.id.home and finishes this activity, which returns to
        // whichever screen launched it; other items go to the superclass.
        if (id == android.R.id.home) {
            finish();
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * A null or empty address skips everything. Any exception while building or starting the
     * intent, such as no app handling mailto, is caught and logged, and the tap then has no
     * visible effect.
     */
    private void sendEmail(String email, String subject, String content) {
        if (!TextUtils.isEmpty(email)) {
            try {
                Uri uri = Uri.parse("mailto:" + email);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, content);
                Logger.log("emailTo(url) email to is " + uri.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } catch (Exception e) {
                Logger.error(e.getLocalizedMessage());
            }
        }
    }
}
