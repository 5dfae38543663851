/*
 * Dialog fragment that stores the preset hour and minute in its arguments and builds two 24-hour
 * pickers from them. On OK it reports both times to the hosting activity. The times are passed on
 * unchecked: a "from" later than "to" arrives as given, for example 22:00 to 07:00.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * Asks for a daily time range (from / to) in two time pickers, both preset to the given time, and
 * hands it to the activity that opened it, which implements Listener.
 */
public class MuteRangeDialog extends DialogFragment {

    public interface Listener {
        void onTimeRangeSet(int fromHour, int fromMinute, int toHour, int toMinute);
    }

    private static final String ARG_HOUR = "hour";
    private static final String ARG_MINUTE = "minute";

    /**
     * The values go into the arguments bundle, which the framework keeps when it recreates the
     * fragment. Fields would be lost then.
     */
    public static MuteRangeDialog newInstance(Activity activity, int hour, int minute) {
        MuteRangeDialog dialog = new MuteRangeDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTE, minute);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // A missing key reads as 0, so a fragment created without newInstance starts at 00:00.
        final int hour = getArguments().getInt(ARG_HOUR);
        final int minute = getArguments().getInt(ARG_MINUTE);

        final TimePicker fromPicker = new TimePicker(activity);
        final TimePicker toPicker = new TimePicker(activity);
        // Both pickers start at the same preset time in 24-hour mode.
        for (TimePicker picker : new TimePicker[] {fromPicker, toPicker}) {
            picker.setIs24HourView(true);
            picker.setHour(hour);
            picker.setMinute(minute);
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(fromPicker);
        layout.addView(toPicker);

        return new AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host is looked up at click time, because after recreation the
                        // fragment may sit in a new activity. A host that is not a Listener makes
                        // OK just close the dialog.
                        if (getActivity() instanceof Listener) {
                            ((Listener) getActivity()).onTimeRangeSet(fromPicker.getHour(), fromPicker.getMinute(),
                                    toPicker.getHour(), toPicker.getMinute());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
