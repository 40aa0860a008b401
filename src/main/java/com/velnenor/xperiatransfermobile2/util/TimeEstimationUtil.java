package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Formats estimated remaining transfer times for the progress views and the notification, in the
 * same words as the time shown before the transfer (hours and minutes, or "less than a minute").
 */
public class TimeEstimationUtil {

    private TimeEstimationUtil() {
    }

    /**
     * Formats a remaining time in hours and minutes; seconds are dropped. Under a minute (or an
     * estimate not yet known, i.e. negative) it is the "less than a minute" text.
     *
     * @param context     for the strings
     * @param secondsLeft the remaining time in seconds
     * @return for example "1 h 2 min"
     */
    public static String getTimeString(Context context, long secondsLeft) {
        // Negative values, which mean no estimate yet, also land here.
        if (secondsLeft < 60) {
            return context.getString(R.string.sender_receiver_transfer_time_left_less_than_minute);
        }
        // For example, 3725 s gives 1 hour and 2 minutes, and the remaining 5 s are dropped. 3600
        // s gives only the hour part, and 60 s only the minute part.
        long hours = secondsLeft / 3600;
        long min = (secondsLeft % 3600) / 60;
        StringBuilder timeText = new StringBuilder();
        // Since secondsLeft is at least 60 here, hours or min is above 0, so the text is never
        // empty.
        if (hours > 0) {
            timeText.append(context.getString(R.string.sender_receiver_transfer_time_left_hour,
                    hours));
        }
        if (min > 0) {
            if (timeText.length() > 0) {
                timeText.append(' ');
            }
            timeText.append(context.getString(R.string.sender_receiver_transfer_time_left_min, min));
        }
        return timeText.toString();
    }

    /**
     * Formats a remaining time for the progress notification; it reads as in the progress views.
     *
     * @param context     for the strings
     * @param secondsLeft the remaining time in seconds
     * @return the formatted time
     * @see #getTimeString(Context, long)
     */
    public static String getNotificationTimeString(Context context, long secondsLeft) {
        return getTimeString(context, secondsLeft);
    }

    /**
     * Estimates the remaining time of a download that runs at an even pace: the time spent so far
     * times the share still to do over the share done.
     *
     * @param context     for the strings
     * @param startMillis when the download started (System.currentTimeMillis), 0 if not yet
     * @param percentDone how much is done, 0 to 100
     * @return the "time left" text, or an empty text while nothing is done yet
     */
    public static CharSequence calculateRemainingTime(Context context, long startMillis,
            int percentDone) {
        // This also keeps percentDone from being a divisor of 0.
        if (startMillis <= 0 || percentDone <= 0) {
            return "";
        }
        long elapsedMillis = System.currentTimeMillis() - startMillis;
        // Multiplying before dividing keeps precision: 30000 ms elapsed at 25 % gives 30000 * 75 /
        // 25 / 1000 = 90 s. A percentDone over 100 is clamped, so the result is 0 rather than
        // negative.
        long secondsLeft = elapsedMillis * (100 - Math.min(percentDone, 100)) / percentDone / 1000;
        return context.getString(R.string.sender_receiver_transfer_time_left) + " "
                + getTimeString(context, secondsLeft);
    }
}
