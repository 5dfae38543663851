/*
 * Loads bitmaps into ImageViews in the background from local files, drawable resources,
 * HTTP-backed files, video thumbnails and content URIs. display builds an ImageRequest, returns at
 * once if the view already shows that key, and shows a cached bitmap directly on a hit. On a miss
 * it optionally shows a placeholder and queues the request for a single worker thread. The cache,
 * queue and viewKeys map are shared with that worker, which uses viewKeys to drop requests that a
 * view no longer wants. A debounced handler message then posts an ImageLoaderFinish event.
 */
package unnamed;

import androidx.annotation.NonNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bribevik.sip.event.ImageLoaderFinish;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class ImageLoader {
    /**
     * Created on the first getInstance call and then returned to every later caller.
     */
    private static ImageLoader instance;


    /**
     * Single worker, started lazily by enqueue, so requests are decoded one at a time in queue
     * order.
     */
    private final ImageLoaderThread loaderThread = new ImageLoaderThread(this);
    /**
     * The no-argument Handler constructor binds this to the Looper of the thread that constructs
     * the loader; it receives the debounced finish messages.
     */
    final Handler handler = new LoaderHandler(this);

    final BitmapCache cache = new BitmapCache();
    final LinkedBlockingQueue<ImageRequest> queue = new LinkedBlockingQueue<>();
    /**
     * Maps an ImageView's hashCode to the key of the latest request made for it; the worker skips
     * a queued request whose key no longer matches here.
     */
    final ConcurrentHashMap<Integer, String> viewKeys = new ConcurrentHashMap<>();

    /**
     * Prevents a second loaderThread.start(), which Thread would reject with
     * IllegalThreadStateException.
     */
    private boolean started = false;


    private ImageLoader() {
        // Minimum priority keeps background decoding from competing with the UI thread.
        loaderThread.setPriority(Thread.MIN_PRIORITY);
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /*
     * group public image loading methods
     */
    public final void displayFileThumbnail(final String callId, final ImageView view) {
        // callId is used as the file path, so the key becomes callId followed by "FILE_THUMBNAIL";
        // -1 means no fallback resource.
        display(callId, null, null, view, null, ImageRequest.Source.FILE_THUMBNAIL, null, -1);
    }

    public final void displayFile(final String callId, final ImageView view) {
        display(callId, null, null, view, null, ImageRequest.Source.FILE, null, -1);
    }

    private void displayResource(final String resourceName,
                                 final ImageView view) {
        display(resourceName, null, null, view, null, ImageRequest.Source.RESOURCE, null, -1);
    }


    public final void displayUrl(final String resourceName, final String http,
                                 final ImageView view) {
        display(resourceName, http, null, view, null, ImageRequest.Source.HTTP, null, -1);
    }

    private void displayUrlInGroup(final String resourceName, final String http,
                                   final ImageView view, final ViewGroup viewGroup) {
        display(resourceName, http, null, view, viewGroup, ImageRequest.Source.HTTP, null, -1);
    }

    private void displayUrlWithBitmap(final String resourceName, final String http,
                                      final ImageView view, final ViewGroup viewGroup,
                                      final Bitmap bitmap) {
        display(resourceName, http, null, view, viewGroup, ImageRequest.Source.HTTP, bitmap, -1);
    }

    public final void displayUrlWithFallback(final String resourceName, final String http,
                                      final ImageView view, final ViewGroup viewGroup,
                                      final int fallback) {
        // fallback is a drawable resource id that the worker uses only when the HTTP download
        // fails.
        display(resourceName, http, null, view, viewGroup, ImageRequest.Source.HTTP, null, fallback);
    }

    private void displayUrlWithBitmapFallback(final String resourceName, final String http,
                                      final ImageView view, final ViewGroup viewGroup,
                                      final Bitmap bitmap, int fallback) {
        display(resourceName, http, null, view, viewGroup, ImageRequest.Source.HTTP, bitmap, fallback);
    }

    public final void displayVideoThumbnail(final String resourceName, final String http,
                                      final ImageView view, final ViewGroup viewGroup) {
        display(resourceName, http, null, view, viewGroup, ImageRequest.Source.VIDEO_THUMBNAIL, null, -1);
    }

    /*
     * Loads an image from a content URI, showing the given default bitmap
     * until the image is available.
     */
    public final void displayUri(final Uri contactUri, final ImageView view,
                                  final Bitmap defaultBitmap) {
        display(null, null, contactUri, view, null, ImageRequest.Source.URI, defaultBitmap, -1);
    }

    private void stopLoader() {
        // Interrupting makes a blocked queue.take() throw, after which the worker restores the
        // flag and its loop ends.
        this.loaderThread.interrupt();
    }


    /**
     * Clearing viewKeys together with the queue means results for requests the worker has already
     * taken no longer match any view key.
     */
    public final void clearCache() {
        cache.cache.clear();
        queue.clear();
        viewKeys.clear();
    }


    private void display(final String resourceName, final String url,
                         final Uri contactUri, final ImageView view, final ViewGroup viewGroup,
                         final ImageRequest.Source source, final Bitmap bitmap, final int fallbackResourceId) {
        // Every display entry point funnels here; the key depends only on the path (or URI) and
        // the source, not on the URL or fallback.
        ImageRequest request = new ImageRequest(resourceName, url, contactUri, view, viewGroup, source, fallbackResourceId);

        // Stop further work if the view already has the image.
        if (request.key.equals(view.getTag())) {
            Drawable drawable = view.getDrawable();
            if (drawable != null) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
                if (bitmapDrawable.getBitmap() != null) {
                    return;
                }
            }
        }

        // Cache hit: the image is applied synchronously on the caller's thread and nothing is
        // queued.
        Bitmap cached = getCachedBitmap(request.key);
        if (cached != null) {
            view.setImageBitmap(cached);
            view.setTag(request.key);
            // An older request still queued for this view is stale now.
            viewKeys.remove(view.hashCode());
            view.setVisibility(View.VISIBLE);

            if (viewGroup != null) {
                viewGroup.setVisibility(View.VISIBLE);
            }
        } else {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                // The tag is cleared so that a later display call for the same key does not
                // mistake the placeholder for the loaded image.
                view.setTag(null);
            }

            enqueue(request);
        }
    }

    private void enqueue(ImageRequest request) {
        // Drops duplicates: for example, two displayFile("a.jpg", v) calls before decoding both
        // compute "a.jpgFILE", and the second returns here.
        if (isPending(request)) {
            return;
        }

        // Overwrites any earlier key for this view, which turns the earlier queued request stale
        // for the worker.
        viewKeys.put(request.view.hashCode(), request.key);

        queue.offer(request);

        if (!started) {
            started = true;
            loaderThread.start();
        }
    }


    private Bitmap getCachedBitmap(String key) {
        return cache.get(key);
    }

    private boolean isPending(ImageRequest request) {
        // A request is pending when the latest key recorded for its view equals its own key.
        return ValueChecks.textEquals(viewKeys.get(request.view.hashCode()), request.key);
    }

    private void scheduleFinishNotification() {
        // Removing and re-sending pushes the event 250 ms past the latest call, so a burst of
        // loads yields a single event.
        if (handler.hasMessages(UiEvent.IMAGE_LOAD_FINISH.ordinal())) {
            handler.removeMessages(UiEvent.IMAGE_LOAD_FINISH.ordinal());
        }

        handler.sendEmptyMessageDelayed(UiEvent.IMAGE_LOAD_FINISH.ordinal(), 250);
    }

    /**
     * Static, and holding the loader only weakly, so queued messages do not keep the ImageLoader
     * strongly reachable.
     */
    static final class LoaderHandler extends Handler {
        final WeakReference<ImageLoader> owner;

        LoaderHandler(ImageLoader owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            final ImageLoader ref = owner.get();
            if (ref == null) {
                return;
            }

            // msg.what carries a UiEvent ordinal, which is mapped back here before dispatch.
            if (UiEvent.fromOrdinal(msg.what) == UiEvent.IMAGE_LOAD_FINISH) {
                EventBus.getInstance().post(new ImageLoaderFinish().from(ref));
            }

        }
    }

}
