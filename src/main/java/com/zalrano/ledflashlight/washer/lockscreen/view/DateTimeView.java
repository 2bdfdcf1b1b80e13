/*
 * Formats a millisecond timestamp with the user's time format when it falls on today in the
 * device's time zone, and with the short date format otherwise.
 */
package com.zalrano.ledflashlight.washer.lockscreen.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows a notification's time: the time of day for today, the date for earlier days.
 */
public class DateTimeView extends TextView {
    /** Inflated from a layout. */
    public DateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the time in milliseconds since the epoch. */
    public void setTime(long time) {
        Date date = new Date(time);
        // isToday compares calendar days in the local time zone, so a notification from 23:50
        // yesterday shows a date, not a time.
        boolean today = android.text.format.DateUtils.isToday(time);
        setText(today ? DateFormat.getTimeFormat(getContext()).format(date) : DateFormat.getDateFormat(getContext()).format(date));
    }
}
