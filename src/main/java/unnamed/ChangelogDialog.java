/*
 * Builds an OK-only dialog that shows the changelog.html asset in a WebView. The constructor reads
 * the asset into one string and loads it as UTF-8 HTML. When the activity is finishing or
 * destroyed, or reading fails, it leaves dialog null, logging only the failure. getDialog rechecks
 * the activity on each call, so callers get null in any of these cases.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.vtr.softphone.R;

public final class ChangelogDialog {
    private final Activity activity;
    private final Dialog2 dialog;

    public ChangelogDialog(Activity activity) {
        this.activity = activity;
        if (isActivityUnavailable()) {
            dialog = null;
            return;
        }
        View view = null;
        try {
            // The content root is passed only for layout parameters; false keeps the view
            // unattached until the dialog takes it.
            view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_webview, (ViewGroup) this.activity.findViewById(android.R.id.content), false);

            WebView webView = view.findViewById(R.id.webview);
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = this.activity.getAssets().open("changelog.html");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            // readLine drops line breaks, so the lines are joined with no separator.
            while (true) {
                String str = bufferedReader.readLine();
                if (str == null) {
                    break;
                }
                sb.append(str);
            }
            bufferedReader.close();
            inputStream.close();
            webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
        } catch (Exception e) {
            Logger.logError(this, "Could not open changelog.html!", e);
            dialog = null;
            return;
        }

        dialog = new Dialog2.Builder(this.activity)
                .setTitle(R.string.changelog)
                .setView(view)
                .setPositiveButton(android.R.string.ok)
                .create();
    }

    /**
     * Checked again here because the activity may have finished since construction.
     */
    public final Dialog2 getDialog() {
        if (isActivityUnavailable()) {
            return null;
        }
        return dialog;
    }

    private boolean isActivityUnavailable() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
