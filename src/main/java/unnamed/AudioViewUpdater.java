/*
 * Runnable posted to a chat item's view to show a loaded audio attachment: it sets the seek bar's
 * maximum and the duration text from the attachment, makes the audio container and the view
 * visible, and fades the view in.
 */
package unnamed;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import net.vtr.softphone.R;

final class AudioViewUpdater implements Runnable {
    private final ChatAttachment attachment;
    private final View view;
    private final SeekBar seekBar;
    private final TextView durationView;

    public AudioViewUpdater(AudioLoadTask task) {
        this.view = task.view;
        this.seekBar = task.seekBar;
        this.durationView = task.durationView;
        this.attachment = task.chatMessage.attachment;
    }

    @Override
    public final void run() {
        // Does nothing unless all four references are present; a partly built task leaves the
        // views untouched.
        if (view != null && attachment != null && seekBar != null && durationView != null) {
            seekBar.setMax(attachment.audioDuration);
            durationView.setText(UiUtils.formatMinutesSeconds(attachment.audioDuration));

            view.findViewById(R.id.rlAudioContainer).setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            // setAnimation only attaches the fade-in; it runs when the view is next drawn.
            view.setAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in_image));
        }
    }
}
