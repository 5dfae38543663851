/*
 * Builds a read-only dialog whose body is the optional summary followed by the full text of a raw
 * resource. The text is read in UTF-8 line by line. The body is placed in a padded TextView inside
 * a ScrollView with a single OK button. Configuration goes through the Builder's public fields,
 * and build() copies them once.
 */
package unnamed;

import android.app.Activity;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Shows the open-source notices from a raw resource in a scrollable dialog, with an optional
 * summary above them.
 */
public final class LicenseDialog {
    private final Activity activity;
    private final int rawResource;
    private final String title;
    private final String summary;

    private LicenseDialog(Builder builder) {
        this.activity = builder.activity;
        this.rawResource = builder.rawResource;
        this.title = builder.title;
        this.summary = builder.summary;
    }

    /**
     * Reads the resource every time it is called, on the calling thread.
     */
    public Dialog2 create() {
        StringBuilder text = new StringBuilder();
        if (ValueChecks.hasText(summary)) {
            // Two newlines leave a blank line between the summary and the notices.
            text.append(summary).append("\n\n");
        }
        // On a read failure this appends whatever was read before the error, possibly nothing, so
        // the dialog still opens.
        text.append(readNotices());

        // 16 dp is converted to pixels for the current screen density.
        int padding = UiUtils.dpToPixels(16, activity);
        TextView noticesView = new TextView(activity);
        noticesView.setPadding(padding, padding, padding, padding);
        noticesView.setText(text.toString());
        ScrollView scrollView = new ScrollView(activity);
        // A ScrollView takes exactly one child; it lets long notices scroll inside the dialog.
        scrollView.addView(noticesView);

        return new Dialog2.Builder(activity)
                .setTitle(title)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok)
                .create();
    }

    private String readNotices() {
        StringBuilder sb = new StringBuilder();
        // Try-with-resources closes the reader and the stream even when reading fails.
        try (InputStream inputStream = activity.getResources().openRawResource(rawResource);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line, including the last, gets a '\n'
                // again.
                sb.append(line).append('\n');
            }
        } catch (Exception e) {
            Logger.logError(this, "Could not read notices!", e);
        }
        return sb.toString();
    }

    /**
     * If rawResource is never set it stays 0. A failure to open it is caught and logged, leaving
     * only the summary.
     */
    public static final class Builder {
        private final Activity activity;
        public int rawResource;
        public String summary;
        public String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public LicenseDialog build() {
            return new LicenseDialog(this);
        }
    }
}
