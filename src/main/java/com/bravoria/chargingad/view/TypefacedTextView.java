/*
 * A TextView that, outside the layout editor, loads a bundled font from a raw resource and applies
 * it, keeping the default typeface when loading fails. loadTypeface copies the resource into a
 * cache file, builds the Typeface from that path and deletes the file, returning null on a missing
 * resource or an I/O error.
 */
package com.bravoria.chargingad.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bravoria.chargingad.R;
import com.tormerio.commons.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TypefacedTextView extends TextView {
    private static String logTag = "TypedfacedTextView";

    // Copies the raw font resource to a temporary file, since Typeface loads from a path
    private Typeface loadTypeface(Context context, int resId) {
        InputStream stream;
        try {
            stream = context.getResources().openRawResource(resId);
        } catch (Resources.NotFoundException e) {
            Logger.debug(logTag, "Could not find font in resources!");
            return null;
        }
        // The millisecond timestamp gives each call its own file name in the cache directory.
        String cacheFileBackup = context.getCacheDir() + "/acb_typeface_tmp" + System.currentTimeMillis() + ".raw";
        try {
            byte[] buffer = new byte[stream.available()];
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(cacheFileBackup));
            while (true) {
                int l = stream.read(buffer);
                // read returns -1 at the end of the stream, which ends the copy.
                if (l <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, l);
            }
            outputStream.close();
            Typeface t = Typeface.createFromFile(cacheFileBackup);
            new File(cacheFileBackup).delete();
            Logger.debug(logTag, "Successfully loaded font.");
            return t;
        } catch (IOException e2) {
            Logger.debug(logTag, "Error reading in font!");
            return null;
        }
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            Typeface tf = loadTypeface(getContext(), R.raw.acb_chargingad_dincond_medium);
            if (tf != null) {
                setTypeface(tf);
            }
        }
    }
}
