/*
 * Converts names to upper-case ASCII text by running an ICU transliterator chain when the platform
 * offers one, and falls back to plain upper-casing otherwise; the transliterator is built once per
 * instance and reused for every call.
 */
package com.zalrano.ledflashlight.washer.util;

import android.content.Context;
import android.icu.text.Transliterator;
import android.os.Build;

import java.util.Locale;

/**
 * Turns app names into upper-case Latin letters for sorting: Chinese characters become their pinyin.
 */
public class PinyinHelper {
    private Transliterator transliterator;

    /** Prepares the Han-to-Latin transliteration where the platform has it (API 24+). */
    public PinyinHelper(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            } catch (RuntimeException e) {
                // A failing getInstance leaves the field null, so toPinyin then only upper-cases.
                transliterator = null;
            }
        }
    }

    /** The name in upper-case Latin letters; without the transliteration, only upper-cased. */
    public String toPinyin(String name) {
        if (name == null) {
            return "";
        }
        String latin = transliterator != null ? transliterator.transliterate(name) : name;
        // Locale.ENGLISH keeps the upper-casing the same on every device locale, e.g. a Turkish
        // locale doesn't change how "i" is upper-cased.
        return latin.toUpperCase(Locale.ENGLISH);
    }
}
