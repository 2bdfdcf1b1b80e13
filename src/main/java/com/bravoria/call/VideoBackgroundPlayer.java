/*
 * Plays one looping video at a time onto a SurfaceTexture through a single MediaPlayer, owned by a
 * singleton that is created lazily under a lock. A receiver tracks when the in-call window is
 * shown and dismissed. While that window is visible, play stops the current player and plays the
 * new video without recording it. The target recorded before the call therefore stays pending and
 * is replayed on dismissal. Targets are held through weak references, so a collected texture or
 * callback is skipped.
 */
package com.bravoria.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Surface;

import com.bravoria.call.service.InCallWindow;
import com.bravoria.call.themes.ThemeVideoCallback;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoBackgroundPlayer {
    private static Object lock = new Object();
    private static VideoBackgroundPlayer instance;
    private MediaPlayer mediaPlayer;
    private String videoUrl;
    private String textureKey;
    private PlaybackTarget pendingPlayback;
    private boolean paused = false;
    private boolean inCallVisible = false;

    public static VideoBackgroundPlayer getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new VideoBackgroundPlayer();
            }
            return instance;
        }
    }


    private VideoBackgroundPlayer() {

        // Both actions go to the same receiver on the application context, registered once for the
        // life of the singleton.
        HSApplication.getAppContext().registerReceiver(receiver, new IntentFilter(InCallWindow.ACTION_IN_CALL_SHOWN));
        HSApplication.getAppContext().registerReceiver(receiver, new IntentFilter(InCallWindow.ACTION_IN_CALL_DISMISSED));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (InCallWindow.ACTION_IN_CALL_SHOWN.equals(intent.getAction())) {
                inCallVisible = true;
            } else if (InCallWindow.ACTION_IN_CALL_DISMISSED.equals(intent.getAction())) {

                // Resume the pending video once the in-call window is gone
                if (inCallVisible && pendingPlayback != null) {
                    if (pendingPlayback.textureRef.get() != null) {
                        // inCallVisible is still true during this call, so play takes its stop
                        // branch and leaves pendingPlayback unchanged. It becomes false only
                        // afterwards. A collected callback arrives as null, and the info listener
                        // checks for that.
                        play(pendingPlayback.textureRef.get(), pendingPlayback.url, pendingPlayback.callbackRef.get());
                    }
                }
                inCallVisible = false;
            }
        }
    };

    /**
     * Weak references mean a pending target does not keep a texture or callback alive.
     */
    private static class PlaybackTarget {
        public PlaybackTarget(SurfaceTexture texture, ThemeVideoCallback callback, String url) {
            this.textureRef = new WeakReference<>(texture);
            this.callbackRef = new WeakReference<>(callback);
            this.url = url;
        }

        WeakReference<SurfaceTexture> textureRef;
        WeakReference<ThemeVideoCallback> callbackRef;
        String url;
    }


    /**
     * Must run after mediaPlayer is created. textureKey records the bound texture by its toString
     * value, and is an empty string when no texture is bound.
     */
    private void bindSurface(SurfaceTexture texture) {

        if (texture != null) {
            mediaPlayer.setSurface(new Surface(texture));
            textureKey = texture.toString();
        } else {
            textureKey = "";
            mediaPlayer.setSurface(null);
        }
    }

    private boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private boolean isPaused() {
        return paused;
    }

    private boolean isPlayerReleased() {
        return mediaPlayer == null;
    }

    public void releaseSurface(SurfaceTexture texture) {

        // Compares by identity and touches only the pending target; a running player keeps its
        // surface. Clearing the reference makes the dismissal handler skip the replay.
        if (pendingPlayback != null && pendingPlayback.textureRef.get() == texture) {
            pendingPlayback.textureRef.clear();
        }

    }


    public void play(SurfaceTexture textureView, String url, ThemeVideoCallback callback) {
        final PlaybackTarget target = new PlaybackTarget(textureView, callback, url);
        // With the in-call window up, the previous player is stopped first. That also clears
        // videoUrl and paused, so the checks below then build a new player.
        if (inCallVisible) {

            stop();
        } else {
            pendingPlayback = target;
        }
        // If the same URL is already playing, the player is left alone, though pendingPlayback may
        // just have been replaced with the new target.
        if (TextUtils.equals(url, videoUrl) && isPlaying()) {
            Logger.error("VideoManager", "Video is playing , url = " + videoUrl);
            return;
        }
        // A paused player is resumed as it is; this branch does not apply the url and texture
        // passed in.
        if (isPaused()) {
            mediaPlayer.start();
            paused = false;
            return;
        }

        if (!isPlayerReleased()) {
            // Only one shared player is kept, so the old one is reset and released before a new
            // one is built.
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            bindSurface(textureView);
            // If setDataSource throws IOException, the exception is printed, videoUrl keeps its
            // previous value and the new player stays unprepared.
            mediaPlayer.setDataSource(url);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();
            // Placed after setDataSource and prepareAsync, so a failing data source never records
            // the URL.
            videoUrl = url;
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts once preparation finishes; with looping on, it runs until
                    // pause, stop or the next rebuild.
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                        // The callback is read through its weak reference when the event arrives,
                        // so a callback dropped meanwhile is skipped. Returning false leaves the
                        // event unhandled.
                        ThemeVideoCallback callback = target.callbackRef.get();
                        if (callback != null) {
                            callback.onVideoRenderingStart();
                        }
                    }
                    return false;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Applies only to the current player. A later play that builds a new MediaPlayer does not
     * carry this listener over, and with no player the call does nothing.
     */
    public void setVideoSizeListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnVideoSizeChangedListener(listener);
        }
    }

    /**
     * Also works with no player. pendingPlayback and textureKey are left as they are, so a later
     * in-call dismissal can still replay the pending target.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared so a later play of the same URL builds a new player; a paused state goes with it.
        videoUrl = null;
        paused = false;
    }

    public void pause() {
        // Assumes a player exists: after stop, mediaPlayer is null and this line throws
        // NullPointerException. Only a playing player is paused and flagged, and play then resumes
        // it instead of rebuilding.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
        }
    }


    /**
     * Same as stop; the singleton and its broadcast receiver stay in place.
     */
    public void release() {
        stop();
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Null before any play, and an empty string after binding to no texture.
     */
    public String getTextureKey() {
        return textureKey;
    }
}
