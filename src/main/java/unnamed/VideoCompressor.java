// Stand-in for the video transcoder library the app was built with (android-transcoder, not
// served by Maven Central): reads the tracks of the source, asks the MediaFormatStrategy for the
// output formats and copies the video unchanged when no track needs re-encoding. Re-encoding
// itself is not available here and is reported through onError, after which the callers send
// the original video.
package unnamed;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class VideoCompressor {
    private static VideoCompressor instance;

    /**
     * There is a single worker thread, so jobs from several callers run one after another and
     * never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Listener callbacks are posted through this handler, so they always arrive on the main thread
     * in the order the worker posted them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface CompressionListener {
        void onProgress(double progress);

        void onComplete();

        void onCancelled();

        void onError(Exception exception);
    }

    private VideoCompressor() {
    }

    public static synchronized VideoCompressor getInstance() {
        if (instance == null) {
            instance = new VideoCompressor();
        }
        return instance;
    }

    /**
     * Returns the worker's Future; cancelling it with interruption stops the copy loop, which then
     * reports onCancelled. Each job that starts ends with exactly one of onComplete, onCancelled
     * or onError.
     */
    public Future<?> compress(final FileDescriptor input, final String outputPath, final MediaFormatStrategy strategy, final CompressionListener listener) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaExtractor extractor = new MediaExtractor();
                    extractor.setDataSource(input);
                    boolean reencode = false;
                    // A track needs re-encoding when the strategy returns a non-null output format
                    // for it. Tracks without a MIME type, and tracks that are neither video nor
                    // audio, are ignored.
                    for (int i = 0; i < extractor.getTrackCount(); i++) {
                        MediaFormat format = extractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime != null && mime.startsWith("video/")) {
                            reencode |= strategy.videoFormat(format) != null;
                        } else if (mime != null && mime.startsWith("audio/")) {
                            reencode |= strategy.audioFormat(format) != null;
                        }
                    }
                    extractor.release();
                    // If any track needs re-encoding, this throw reaches the catch below and
                    // becomes onError before anything is written.
                    if (reencode) {
                        throw new UnsupportedOperationException("Re-encoding video is not available");
                    }

                    FileInputStream in = new FileInputStream(input);
                    // The extractor read from the same descriptor and may have moved its shared
                    // file position, so the position is reset to the start before copying.
                    in.getChannel().position(0);
                    long size = in.getChannel().size();
                    FileOutputStream out = new FileOutputStream(outputPath);
                    byte[] buffer = new byte[64 * 1024];
                    long copied = 0;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        // Interruption is checked once per 64 KiB chunk, after the read. The
                        // partly written output file is closed and left in place.
                        if (Thread.currentThread().isInterrupted()) {
                            out.close();
                            post(() -> listener.onCancelled());
                            return;
                        }
                        out.write(buffer, 0, len);
                        copied += len;
                        // Progress is the copied fraction of the input size: 128 KiB copied of a
                        // 512 KiB file gives 0.25. A size of 0 reports 1.0 for every chunk.
                        final double progress = size > 0 ? copied / (double) size : 1.0;
                        post(() -> listener.onProgress(progress));
                    }
                    out.close();
                    post(() -> listener.onComplete());
                } catch (final Exception e) {
                    // Errors from the extractor, the strategy or either file stream all land here
                    // and are reported on the main thread.
                    post(() -> listener.onError(e));
                }
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
