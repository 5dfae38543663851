package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.vtr.softphone.R;

/**
 * Collection of utilities for UI display requirements.
 */
public class UiUtils {

    /**
     * Set onClickListener to list of views.
     * @param listener   Listener to set to views.
     * @param views      List of views with optional null elements.
     */
    public static void setClickListeners(
            View.OnClickListener listener, View ... views){

        // Null entries are skipped so callers can pass optional views, such as ones missing from a
        // layout, without checking each one.
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    /**
     * Set onLongClickListener to list of views.
     * @param listener   Listener to set to views.
     * @param views      List of views with optional null elements.
     */
    private static void setLongClickListeners(
            View.OnLongClickListener listener, View ... views){

        for (View view : views) {
            if (view != null) {
                view.setOnLongClickListener(listener);
            }
        }
    }

    /**
     * Add focus changed listener to set of views.
     * @param listener  Listener to set.
     * @param views     List of views with optional nulls.
     */
    private static void setFocusChangeListeners(
            View.OnFocusChangeListener listener, View ... views){

        for (View view : views) {
            if (view != null) {
                view.setOnFocusChangeListener(listener);
            }
        }
    }

    /**
     * Set editor action listener to list of edit texts.
     * @param listener   Listener to set to views.
     * @param views      List of views with optional null elements.
     */
    private static void setEditorActionListeners(
            TextView.OnEditorActionListener listener, EditText ... views){

        for(EditText view : views){
            if (view != null) {
                view.setOnEditorActionListener(listener);
            }
        }
    }

    /**
     * Add text watcher to a list of text views with nulls inside.
     * @param watcher   TextWatcher to add.
     * @param editText  List of views with optional nulls.
     */
    private static void addTextWatchers(TextWatcher watcher, EditText ... editText){
        for (EditText text : editText) {
            if (text != null) {
                text.addTextChangedListener(watcher);
            }
        }
    }

    /**
     * Clear error from a set of edit texts.
     * @param fields    Edit text fields with optional nulls.
     */
    private static void clearErrors(EditText ... fields){
        for (EditText field : fields) {
            if (field != null) {
                field.setError(null);
            }
        }
    }

    /**
     * Hide keyboard for given activity and its views.
     * @param activity    Activity to find focus view and IM.
     */
    @SuppressWarnings("all")
    private static void hideKeyboard(Activity activity){
        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();
        // With no focused view, a new unattached View is used; its window token is null, so the
        // hide request names no window.
        view = view != null ? view : new View(activity);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides keyboard using the given window token, for cases without access to a view.
     */
    private static void hideKeyboardFromToken(Context context, IBinder windowToken) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void hideKeyboardFromView(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, EditText input) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, rather than
            // closing when focus moves away.
            inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_FORCED);
        }
    }

    public static void showKeyboardForView(Context context, View input) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Format HH:mm:ss.
     * @param timeMillis  Time in milliseconds.
     * @return                  Formatted time.
     */
    private static String formatTime(long timeMillis) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe, so
        // sharing one instance would need locking.
        return new SimpleDateFormat("HH:mm:ss", AppConfig.getInstance().getLocale())
                .format(timeMillis);
    }

    public static String formatDayMonth(long timeMillis) {
        return new SimpleDateFormat("dd.MM", AppConfig.getInstance().getLocale())
                .format(timeMillis);
    }

    private static String formatDayMonthTime(long timeMillis) {
        return new SimpleDateFormat("HH:mm dd.MMM", AppConfig.getInstance().getLocale())
                .format(timeMillis);
    }

    /**
     * Format in yyyyMMdd HH:mm:ss.S format
     * @param timeMillis    Time in milliseconds.
     * @return                    Formatted timestamp.
     */
    private static String formatTimestamp(long timeMillis) {
        return new SimpleDateFormat("yyyyMMdd HH:mm:ss.S", AppConfig.getInstance().getLocale())
                .format(timeMillis);
    }

    /**
     * Returns format day.month (dd.MM)
     * @param time     time in millis
     * @return            string in format dd.MM
     */
    private static String formatDayMonthAlt(long time) {
        return new SimpleDateFormat("dd.MM", AppConfig.getInstance().getLocale()).format(time);
    }

    /**
     * Returns format day in month name (d MMMM)
     * @param time  time in millis
     * @return         string in format d MMMM
     */
    public static String formatDayMonthName(long time) {
        return new SimpleDateFormat("d MMMM", AppConfig.getInstance().getLocale()).format(time);
    }

    private static String formatDayOfMonth(long time) {
        return new SimpleDateFormat("dd", AppConfig.getInstance().getLocale()).format(time);
    }

    public static String formatClockTime(long time) {
        return new SimpleDateFormat("HH:mm", AppConfig.getInstance().getLocale()).format(time);
    }

    public static String formatClockTimeShort(long time) {
        return new SimpleDateFormat("HH:mm", AppConfig.getInstance().getLocale()).format(time);
    }

    /**
     * Formats duration to format: 01 hour 02 min 03 sec
     * @param duration  Duration in seconds.
     */
    public static String formatDuration(int duration) {
        // Zero and negative durations both give "0 sec", so a negative value is never shown.
        if (duration <= 0) {
            return "0 sec";
        } else {
            // Worked example: 3723 seconds gives 1 hour, (3723 % 3600) / 60 = 2 minutes and 3723 %
            // 60 = 3 seconds, printed as "01 hour 02 min 03 sec".
            int hours = duration / 3600;
            int minutes = (duration % 3600) / 60;
            int seconds = duration % 60;

            if (hours > 0) {
                return String.format(AppConfig.getInstance().getLocale(), "%02d hour %02d min %02d sec",
                        hours, minutes, seconds);
            } else if (minutes > 0) {
                return String.format(AppConfig.getInstance().getLocale(), "%02d min %02d sec", minutes, seconds);
            } else {
                return String.format(AppConfig.getInstance().getLocale(), "%02d sec", seconds);
            }
        }
    }

    private static String formatMillisDuration(long duration) {
        if (duration <= 0) {
            return "0.000 sec";
        } else {
            // The second argument is the millisecond remainder; for 61234 ms it prints 61 seconds
            // and 234 milliseconds, as "61.234 sec". Seconds are never wrapped into minutes.
            return String.format(AppConfig.getInstance().getLocale(), "%02d.%03d sec",
                    TimeUnit.MILLISECONDS.toSeconds(duration),
                    TimeUnit.MILLISECONDS.toMillis(duration) -
                            TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(duration)));
        }

    }

    /**
     * Formats time in milliseconds as date for show - dd.mm.yyyy
     * @param timeMillis    Date in millis
     * @return          Formatted string
     */
    public static String formatFullDate(long timeMillis) {
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", AppConfig.getInstance().getLocale());
        String result = null;
        try {
            // On IllegalArgumentException the caller gets null instead of a date string.
            result = dateFormat.format(timeMillis);
        } catch (IllegalArgumentException ex) {}
        return result;
    }

    /**
     * Formats time to dotted dd.MM.yyyy format.
     * @param timeMillis  Get milliseconds.
     * @return                  Formatted string.
     */
    private static String formatDottedDate(long timeMillis) {
        return new SimpleDateFormat("dd.MM.yyyy", AppConfig.getInstance().getLocale())
                .format(timeMillis);
    }

    private static String formatDottedDateTime(long timeMillis) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", AppConfig.getInstance().getLocale())
                .format(timeMillis);
    }

    /**
     * Format relative date as today, yesterday or date.
     * @param context       Context for resources.
     * @param timeInMillis  Timestamp to format.
     * @return                    Formatted string.
     */
    public static String formatRelativeDate(Context context, long timeInMillis) {
        // Today's date and the target date are both reduced to dd.MM.yyyy strings, so the
        // comparison below works on whole calendar days.
        String currentDate = formatDottedDate(System.currentTimeMillis());
        String dateString = formatDottedDate(timeInMillis);
        String timeString = formatClockTime(timeInMillis);

        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", AppConfig.getInstance().getLocale());

        long msdiff = 0;
        try {
            // Parsing each date back at midnight gives day-aligned times, so their difference is a
            // whole number of days except across a daylight-saving change.
            Date startDate = formatter.parse(dateString + " 00:00:00");
            Date currentDay = formatter.parse(currentDate + " 00:00:00");
            msdiff = currentDay.getTime() - startDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // be safe, something fails here
            return context.getString(R.string.ab_subtitle_message_last_activity) + " " +
                    new SimpleDateFormat("HH:mm dd.MMM", AppConfig.getInstance().getLocale()).format(timeInMillis);
        }

        // The same-day check compares the date strings, so it does not depend on the millisecond
        // difference.
        if (ValueChecks.textEquals(dateString, currentDate)) {
            // today
            return context.getResources().getString(R.string.message_detail_ab_today) + " " + timeString;
        } else if (msdiff == 86400000) {
            // yesterday
            return context.getResources().getString(R.string.message_detail_ab_yesterday) + " " + timeString;
        } else {
            // longer in past formatting
            return String.format(context.getResources().getString(R.string.message_detail_ab_longer), dateString, timeString);
        }
    }

    /**
     * Converts dp to pixels.
     */
    public static int dpToPixels(int dp, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; for example 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * scale);
    }

    public static String formatMinutesSeconds(int value) {
        String result;
        // The value is in milliseconds, and the minutes wrap at 60, so hours are dropped; for
        // example 3723000 ms gives "02:03".
        int min = (value / (1000*60)) % 60;
        int sec = (value / 1000) % 60;
        result = (min < 10 ? "0" + min : "" + min) + ":" + (sec < 10 ? "0" + sec : "" + sec);
        return result;
    }

    /**
     * Scales scaleWidth by the ratio of the first value to the second.
     */
    public static int scaleProportion(int height, int width, int scaleWidth) {
        // The division is done in float before truncating; for example 100 / 200 * 300 gives 150.
        // A width of 0 gives infinity or NaN, and the int cast turns that into Integer.MAX_VALUE
        // or 0.
        return (int)((float)height / width * scaleWidth);
    }

    /**
     * Scale inverse proportion
     */
    private static int scaleInverseProportion(int width, int height, int scaleWidth) {
        return (int)((float)height / width * scaleWidth);
    }

}
