package app.utils;

import android.text.format.DateUtils;

import java.text.DateFormat;

public final class TimeFormatUtils {

    public static CharSequence formatTime(long time) {
        return formatTimeAt(time, System.currentTimeMillis());
    }

    public static CharSequence formatTimeAt(long time, long baseTime) {
        return formatTimeStyled(time, baseTime, false);
    }

    /**
     * The shortFormat flag selects SHORT styles, shorter than the MEDIUM/SHORT ones used
     * otherwise. Same-day times show only the time, other days only the date.
     */
    public static CharSequence formatTimeStyled(final long time, final long baseTime, final boolean shortFormat) {
        return DateUtils.formatSameDayTime(time, baseTime,
                shortFormat ? DateFormat.SHORT : DateFormat.MEDIUM,
                DateFormat.SHORT);
    }

}
