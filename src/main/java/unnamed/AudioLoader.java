/*
 * Loads audio attachment info into chat views, with work on a background thread. A request whose
 * path is in shownPaths updates the views at once on the caller's thread. Other requests are
 * queued without duplicates for AudioLoaderThread, which is started on the first enqueue. That
 * thread posts view updates, adds shown paths, and sends delayed messages to handler, whose
 * handleMessage turns them into EventBus events.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bribevik.sip.event.FileLoaderFinish;
import com.bribevik.sip.event.QueryDatabaseMessageOverview;
import com.bribevik.sip.event.UpdateChat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import net.vtr.softphone.R;

public class AudioLoader {
    /**
     * Paths whose attachment has already been shown; a later request for one skips the queue.
     */
    protected final ArrayList<String> shownPaths = new ArrayList<String>();
    protected final LinkedBlockingQueue<AudioLoadTask> loadQueue = new LinkedBlockingQueue<AudioLoadTask>();
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates this loader, and that thread must have one.
     */
    public final Handler handler = new AudioLoadHandler(this);
    private boolean loading = false;
    protected final Context context;
    private final AudioLoaderThread loaderThread;

    public AudioLoader(Context context) {
        this.context = context;
        this.loaderThread = new AudioLoaderThread(this, handler);
        this.loaderThread.setPriority(Thread.MIN_PRIORITY);
    }

    public final void loadAudio(final ChatMessage3 chatMessage, final SeekBar seekBar, final TextView durationView, final View view, final ChatMessage3.ViewType type) {
        this.loadAudioInternal(chatMessage, view, seekBar, durationView, type);
    }

    private void interruptLoader() {
        this.loaderThread.interrupt();
    }

    /**
     * Clearing both lists makes later requests go through the loader thread again.
     */
    private void clearShown() {
        this.shownPaths.clear();
        this.loadQueue.clear();
    }

    private void loadAudioInternal(final ChatMessage3 chatMessage, final View view, final SeekBar seekBar, final TextView durationView, final ChatMessage3.ViewType type) {
        // Requires chatMessage and its attachment to be non-null; both are dereferenced here.
        if (this.shownPaths.contains(chatMessage.attachment.path)) {
            if (view != null && seekBar != null && durationView != null) {
                seekBar.setMax(chatMessage.attachment.audioDuration);
                durationView.setText(UiUtils.formatMinutesSeconds(chatMessage.attachment.audioDuration));
                view.findViewById(R.id.rlAudioContainer).setVisibility(View.VISIBLE);
            }
        } else {
            this.enqueue(chatMessage, view, seekBar, durationView, type);
        }
    }

    private void enqueue(final ChatMessage3 chatMessage, final View view, final SeekBar seekBar, final TextView durationView, final ChatMessage3.ViewType type) {
        AudioLoadTask audioLoadTask = new AudioLoadTask(chatMessage, view, seekBar, durationView, type);
        // Equality covers all five fields, so a request differs from one already waiting if any
        // view or the type differs.
        if (!loadQueue.contains(audioLoadTask)) {
            loadQueue.offer(audioLoadTask);
            // Thread.start may be called only once per thread, so this flag makes the single
            // loader thread start on the first enqueue and never again.
            if (!loading) {
                this.loading = true;
                this.loaderThread.start();
            }
        }
    }

    /**
     * Debounce: any pending finish message is dropped and a new one is scheduled 250 ms later, so
     * a burst of loads produces one finish event 250 ms after the last.
     */
    private void scheduleLoadFinish() {
        if (this.handler.hasMessages(UiEvent.AUDIO_LOAD_FINISH.ordinal())) {
            this.handler.removeMessages(UiEvent.AUDIO_LOAD_FINISH.ordinal());
        }
        this.handler.sendEmptyMessageDelayed(UiEvent.AUDIO_LOAD_FINISH.ordinal(), 250L);
    }

    final static class AudioLoadHandler extends Handler {
        /**
         * Weak so that queued messages do not keep the loader alive; messages that arrive after it
         * is collected are ignored.
         */
        final WeakReference<AudioLoader> outerRef;

        AudioLoadHandler(final AudioLoader outer) {
            this.outerRef = new WeakReference<AudioLoader>(outer);
        }

        @Override
        public final void handleMessage(final Message message) {
            super.handleMessage(message);
            AudioLoader audioLoader = this.outerRef.get();

            if (message == null || audioLoader == null) {
                return;
            }

            // Message codes are UiEvent ordinals, matching how the senders build them.
            UiEvent messageType = UiEvent.fromOrdinal(message.what);
            Logger.logVerbose(AudioLoader.class, "MESSAGE RECEIVED: %s", messageType);

            switch (messageType) {

                case AUDIO_LOAD_FINISH:
                    EventBus.getInstance().post(new FileLoaderFinish().from(audioLoader));
                    break;

                case MARK_MISSING_FILE:
                    // A missing file changes stored attachment state, so both the chat view and
                    // the message overview are asked to refresh.
                    EventBus.getInstance().post(new UpdateChat().from(audioLoader));
                    EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(audioLoader));
                    break;

                default:
                    break;
            }
        }
    }
}
