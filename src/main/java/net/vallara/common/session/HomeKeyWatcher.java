/*
 * Records whether the home key was pressed during one stretch in the foreground. The superclass's
 * listener callback sets a flag. Coming to the foreground clears the flag and registers, and going
 * to the background unregisters. The flag read after backgrounding therefore covers only that last
 * stretch.
 */
package net.vallara.common.session;

import android.content.Context;

/**
 * Tells the session whether the home key sent the app to the background: it listens for the home
 * key while the app is in the foreground.
 */
public class HomeKeyWatcher extends com.bravoria.call.HomeKeyWatcher {
    private boolean homeKeyPressed;

    /** A watcher on the given context; it listens once {@link #onAppForeground()} is called. */
    public HomeKeyWatcher(Context context) {
        super(context);
        setListener(new HomeKeyListener() {
            // Recent-apps presses are ignored; only the home key sets the flag.
            @Override
            public void onRecentAppsPressed() {
            }

            @Override
            public void onHomeKeyPressed() {
                homeKeyPressed = true;
            }
        });
    }

    /** The app came to the foreground: forgets the last press and listens for the next. */
    public void onAppForeground() {
        homeKeyPressed = false;
        register();
    }

    /** The app went to the background: stops listening, keeping whether home was pressed. */
    public void onAppBackground() {
        unregister();
    }

    /** Whether the home key was pressed since the app came to the foreground. */
    public boolean isHomeKeyPressed() {
        return homeKeyPressed;
    }
}
