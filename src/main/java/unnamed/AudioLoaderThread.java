/*
 * Background consumer of AudioLoader.loadQueue. It blocks on the queue, skips tasks that lack a
 * message, attachment, URL or type text, and then shows the audio views when the file exists, or
 * otherwise marks the attachment as missing in storage. A missing file triggers a
 * MARK_MISSING_FILE message 1000 ms later, and every handled task re-arms the 250 ms
 * AUDIO_LOAD_FINISH message. Both messages are debounced by removing pending copies first, so a
 * burst of tasks yields one message of each kind. An interrupt ends the loop.
 */
package unnamed;

import android.os.Handler;

final class AudioLoaderThread extends Thread {
    private static final int MISSING_FILE_DELAY_MS = 1000;
    private final AudioLoader loader;
    private final Handler handler;

    AudioLoaderThread(final AudioLoader loader, final Handler handler) {
        this.loader = loader;
        this.handler = handler;
    }

    @Override
    public final void run() {
        while (true) {
            try {
                // Blocks until a task is available; an interrupt during the wait throws
                // InterruptedException.
                final AudioLoadTask task = this.loader.loadQueue.take();
                if (task != null && task.chatMessage != null && task.chatMessage.attachment != null &&
                        ValueChecks.hasText(task.chatMessage.attachment.url) &&
                        ValueChecks.hasText(task.type.toString())) {

                    if (FileUtils.exists(task.chatMessage.attachment.path)) {
                        showAttachment(task);
                    } else {
                        // The missing-file state depends on direction: outgoing messages get
                        // ERROR_DOWNLOAD and incoming ones FILE_NOT_EXISTS.
                        if (task.chatMessage.isOutgoing()) {
                            task.chatMessage.attachment.uploadState = ChatAttachment.TransferState.ERROR_DOWNLOAD;
                        } else {
                            task.chatMessage.attachment.uploadState = ChatAttachment.TransferState.FILE_NOT_EXISTS;
                        }
                        final int updated = AttachmentStore.updateAttachment(loader.context, task.chatMessage.messageId, task.chatMessage.attachment);
                        Logger.logInfo(this, "update attachment rows: %d", updated);
                        // Debounce: several missing files in a row lead to a single refresh 1000
                        // ms after the last one.
                        handler.removeMessages(UiEvent.MARK_MISSING_FILE.ordinal());
                        handler.sendMessageDelayed(handler.obtainMessage(UiEvent.MARK_MISSING_FILE.ordinal()), MISSING_FILE_DELAY_MS);
                    }

                    final AudioLoader audioLoader = this.loader;
                    if (audioLoader.handler.hasMessages(UiEvent.AUDIO_LOAD_FINISH.ordinal())) {
                        audioLoader.handler.removeMessages(UiEvent.AUDIO_LOAD_FINISH.ordinal());
                    }
                    audioLoader.handler.sendEmptyMessageDelayed(UiEvent.AUDIO_LOAD_FINISH.ordinal(), 250L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // take() clears the interrupt flag when it throws; it is set again so that the
                // check below ends this loop.
                Thread.currentThread().interrupt();
            }

            // Thread.interrupted returns the flag and clears it, ending the loop after an
            // interrupt during take or during processing.
            if (Thread.interrupted()) {
                return;
            }
        }
    }

    private void showAttachment(AudioLoadTask task) {
        AudioViewUpdater audioViewUpdater = new AudioViewUpdater(task);
        // The update is posted to the view's thread because widgets can only be changed there; the
        // path is recorded right away so later requests update directly.
        task.view.post(audioViewUpdater);
        loader.shownPaths.add(task.chatMessage.attachment.path);
    }
}
