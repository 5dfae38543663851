/*
 * Bundles a chat message with the views that should show its audio duration and serves as the
 * queue entry for AudioLoader. equals and hashCode cover all five fields, so AudioLoader.enqueue
 * can skip a request already waiting in the queue.
 */
package unnamed;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public final class AudioLoadTask {
    public final ChatMessage3 chatMessage;
    public final View view;
    public final SeekBar seekBar;
    public final TextView durationView;
    public final ChatMessage3.ViewType type;

    public AudioLoadTask(final ChatMessage3 chatMessage, final View view, final SeekBar seekBar, final TextView durationView, final ChatMessage3.ViewType type) {
        this.chatMessage = chatMessage;
        this.view = view;
        this.type = type;
        this.seekBar = seekBar;
        this.durationView = durationView;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AudioLoadTask)) {
            return false;
        }
        final AudioLoadTask audioLoadTask = (AudioLoadTask)obj;
        // type is compared by reference; the other fields allow null on both sides and otherwise
        // defer to their own equals.
        if (this.type != audioLoadTask.type) {
            return false;
        }
        if (this.view == null) {
            if (audioLoadTask.view != null) {
                return false;
            }
        }
        else if (!this.view.equals(audioLoadTask.view)) {
            return false;
        }
        if (this.chatMessage == null) {
            if (audioLoadTask.chatMessage != null) {
                return false;
            }
        }
        else if (!this.chatMessage.equals(audioLoadTask.chatMessage)) {
            return false;
        }
        if (this.seekBar == null) {
            if (audioLoadTask.seekBar != null) {
                return false;
            }
        }
        else if (!this.seekBar.equals(audioLoadTask.seekBar)) {
            return false;
        }
        if (this.durationView == null) {
            if (audioLoadTask.durationView != null) {
                return false;
            }
        }
        else if (!this.durationView.equals(audioLoadTask.durationView)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode;
        if (this.type == null) {
            hashCode = 0;
        }
        else {
            hashCode = this.type.hashCode();
        }
        // Standard 31-multiplier combination over the same fields as equals; with all fields null
        // it gives 31^5 = 28629151.
        return ((((1 * 31 + hashCode) * 31 + ((this.view == null) ? 0 : this.view.hashCode())) * 31 + ((this.chatMessage == null) ? 0 : this.chatMessage.hashCode())) * 31 + ((this.seekBar == null) ? 0 : this.seekBar.hashCode())) * 31 + ((this.durationView == null) ? 0 : this.durationView.hashCode());
    }
}
