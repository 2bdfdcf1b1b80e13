/*
 * Keeps at most one overlay view in the static window field. show() first calls dismiss(),
 * inflates the layout and fills in the number, a name looked up asynchronously and the theme's
 * image or video. It then wires answer and reject and adds the view to the WindowManager as a
 * phone-type overlay. Only after addView succeeds are the field set, ACTION_IN_CALL_SHOWN sent
 * within the app and the host told which theme shows. dismiss() removes the view, clears the field
 * and sends ACTION_IN_CALL_DISMISSED. All of this runs on the application context.
 */
package com.bravoria.call.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravoria.call.R;
import com.bravoria.call.VideoBackgroundPlayer;
import com.bravoria.call.config.CallManager;
import com.bravoria.call.contact.ContactInfo;
import com.bravoria.call.contact.ContactLookupTask;
import com.bravoria.call.telephony.CallUtils;
import com.bravoria.call.themes.Theme;
import com.bravoria.call.themes.ThemeVideoCallback;

/**
 * The full-screen window over an incoming call: the chosen theme behind the caller's number and
 * name, with answer and reject buttons. One at a time; its showing and going are broadcast
 * within the app.
 */
public class InCallWindow {
    /** Broadcast when the window is put up. */
    public static final String ACTION_IN_CALL_SHOWN = "com.bravoria.call.ACTION_IN_CALL_SHOWN";
    /** Broadcast when the window is taken down. */
    public static final String ACTION_IN_CALL_DISMISSED = "com.bravoria.call.ACTION_IN_CALL_DISMISSED";

    /**
     * Null whenever no window is attached; isShowing() and dismiss() both rely on that.
     */
    private static View window;
    /** Held here because the player keeps its callback only weakly. */
    private static ThemeVideoCallback videoCallback;

    /**
     * Puts the window up for the caller with the theme; a window already up is replaced.
     */
    public static void show(final Context context, String number, final Theme theme) {
        // The application context is used for the view, the buttons and later dismissal, so the
        // window does not keep the caller's context.
        final Context appContext = context.getApplicationContext();
        // Removing any earlier window first keeps at most one overlay attached.
        dismiss(appContext);
        final View view = LayoutInflater.from(appContext).inflate(R.layout.acb_phone_in_call_window, null);
        ((TextView) view.findViewById(R.id.in_call_number)).setText(number);
        final TextView nameView = (TextView) view.findViewById(R.id.in_call_name);
        // No lookup without a number; the name view then keeps what the layout gives it.
        if (!TextUtils.isEmpty(number)) {
            new ContactLookupTask() {
                @Override
                protected void onPostExecute(ContactInfo contact) {
                    // The result can arrive after the window was dismissed or replaced; it then
                    // only sets text on a detached view.
                    if (contact != null) {
                        nameView.setText(contact.getName());
                    }
                }
            }.execute(number);
        }
        final ImageView background = (ImageView) view.findViewById(R.id.in_call_background);
        // The still image is loaded for video themes too and stays visible until the first video
        // frame renders.
        CallManager.getInstance().getImageLoader().loadImageInto(theme, theme.getImage(), R.drawable.acb_phone_in_call_default_bg, background);
        if (theme.hasVideo()) {
            playVideo((TextureView) view.findViewById(R.id.in_call_video), theme, background);
        }
        view.findViewById(R.id.in_call_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is removed, and its dismissed broadcast sent, before the call is
                // answered; reject below follows the same order.
                dismiss(appContext);
                CallUtils.acceptCall(appContext);
            }
        });
        view.findViewById(R.id.in_call_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(appContext);
                CallUtils.rejectCall();
            }
        });

        // A full-screen TYPE_PHONE overlay that shows over the lock screen and may be translucent.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        try {
            getWindowManager(appContext).addView(view, params);
        } catch (RuntimeException e) {
            // Without the overlay permission the call goes on without the window.
            return;
        }
        // The field and the broadcast are set only after a successful addView, so a failed add
        // leaves isShowing() false and dismiss() a no-op.
        window = view;
        appContext.sendBroadcast(new Intent(ACTION_IN_CALL_SHOWN).setPackage(appContext.getPackageName()));
        CallManager.getInstance().getConfig().getCallStateListener().onScreenFlashShown(theme.getName());
    }

    /**
     * Takes the window down; does nothing when none is up.
     */
    public static void dismiss(Context context) {
        if (window == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        try {
            // removeViewImmediate removes the view synchronously, so show() can add the
            // replacement right after this returns.
            getWindowManager(appContext).removeViewImmediate(window);
        } catch (RuntimeException e) {
            // already gone with its process's windows
        }
        // Cleared even when removal threw, so the same view is never removed twice.
        window = null;
        appContext.sendBroadcast(new Intent(ACTION_IN_CALL_DISMISSED).setPackage(appContext.getPackageName()));
    }

    /**
     * Whether the window is up.
     */
    public static boolean isShowing() {
        return window != null;
    }

    /**
     * Plays the theme's video on the texture once it exists, and hides the still image when the
     * first frame shows.
     */
    private static void playVideo(TextureView videoView, final Theme theme, final ImageView background) {
        videoView.setVisibility(View.VISIBLE);
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Replaced for each new surface, so only the latest window's callback stays
                // referenced.
                videoCallback = new ThemeVideoCallback() {
                    @Override
                    public void onVideoRenderingStart() {
                        // INVISIBLE rather than GONE, so the image keeps its place in the layout.
                        background.setVisibility(View.INVISIBLE);
                    }
                };
                VideoBackgroundPlayer.getInstance().play(surface, theme.getVideo(), videoCallback);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true tells TextureView it may release the surface itself, once the
                // player has stopped using it.
                VideoBackgroundPlayer.getInstance().stop();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
