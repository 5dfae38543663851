/*
 * Background loop that takes requests from the owner's queue and drops stale ones. It decodes each
 * bitmap according to its source and, for requests with a URL, falls back to downloading when
 * decoding yields nothing. Results are posted to the view and cached, and the debounced finish
 * message is rescheduled. The loop runs until the thread is interrupted.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.net.URL;

import net.vtr.softphone.R;

final class ImageLoaderThread extends Thread {
    private final ImageLoader owner;

    ImageLoaderThread(ImageLoader owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        do {
            try {
                // Blocks until a request is available.
                final ImageRequest request = owner.queue.take();

                if (isStale(request)) {
                    // Skip this image completely as it has been invalidated.
                    continue;
                }

                Bitmap bitmap = decode(request);
                // Staleness is checked again because the view may have been rebound to another key
                // while decoding ran.
                if (bitmap != null && !isStale(request)) {
                    deliver(bitmap, request);
                } else if (!isStale(request) && ValueChecks.hasText(request.url)) {
                    // Fallback in case the file is not available locally (maybe it has not
                    // been downloaded yet).
                    Bitmap fallback = decodeFallback(request);
                    if (fallback != null) {
                        deliver(fallback, request);
                    }
                }

                // The same 250 ms debounce as scheduleFinishNotification, applied after every
                // request, including those that produced no bitmap.
                if (owner.handler.hasMessages(UiEvent.IMAGE_LOAD_FINISH.ordinal())) {
                    owner.handler.removeMessages(UiEvent.IMAGE_LOAD_FINISH.ordinal());
                }
                owner.handler.sendEmptyMessageDelayed(UiEvent.IMAGE_LOAD_FINISH.ordinal(), 250);

            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the flag that the exception cleared, so the loop condition sees it and
                // exits.
                Thread.currentThread().interrupt();
            }
        } while (!Thread.interrupted());
    }

    private boolean isStale(ImageRequest request) {
        String viewKey = owner.viewKeys.get(request.view.hashCode());
        return ValueChecks.hasText(request.key) && !ValueChecks.textEquals(viewKey, request.key);
    }

    /**
     * The file name is the last '/' segment of path: for example, "/files/pic.jpg" gives
     * "pic.jpg". Video requests download to the video storage path and build a thumbnail from
     * request.path. Other requests download the image and load it scaled to the full max edge. Any
     * exception results in null.
     */
    private static Bitmap decodeFallback(ImageRequest request) {
        try {
            String[] fragments = request.path.split("/");
            String fileName = fragments[fragments.length - 1];

            URL url = new URL(request.url);

            switch(request.source) {
                case VIDEO_THUMBNAIL: {
                    FileStorage fileStorage = FileStorage.getInstance();
                    if (fileStorage != null) {
                        String videoFilePath = fileStorage.getFilePath(FileStorage.StorageType.VIDEO, fileName);
                        if (ImageUtils.downloadFileToPath(videoFilePath, request.url)) {
                            return ThumbnailUtils.createVideoThumbnail(request.path, MediaStore.Video.Thumbnails.MINI_KIND);
                        }
                    }
                }
            }

            // Also reached by VIDEO_THUMBNAIL when storage is unavailable or the video download
            // fails.
            if (ImageUtils.downloadImage(fileName, url)) {
                int maxEdgeSize = AppConfig.getInstance().getIntById(R.string.filesharing_image_max_edge_px);
                return ImageUtils.loadScaledBitmap(request.path, maxEdgeSize);
            } else if (request.resourceId != -1) {
                // The resource drawable is used only when a fallback id was given and the download
                // failed.
                return ImageUtils.getDrawableById(request.view.getContext(), request.resourceId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * HTTP and FILE_THUMBNAIL load at the preview edge limit, FILE at the full image limit, and
     * RESOURCE treats path as a drawable name.
     */
    private static Bitmap decode(ImageRequest request) {
        Bitmap bitmap;

        switch (request.source) {
            case VIDEO_THUMBNAIL: {
                bitmap = ThumbnailUtils.createVideoThumbnail(request.path, MediaStore.Video.Thumbnails.MINI_KIND);
                break;
            }
            case FILE_THUMBNAIL:
            case HTTP: {
                bitmap = ImageUtils.loadScaledBitmap(request.path, AppConfig.getInstance().getIntById(R.string.filesharing_image_preview_max_edge_px));
                break;
            }

            case FILE: {
                bitmap = ImageUtils.loadScaledBitmap(request.path, AppConfig.getInstance().getIntById(R.string.filesharing_image_max_edge_px));
                break;
            }

            case RESOURCE: {
                bitmap = ImageUtils.getDrawableByName(request.view.getContext(), request.path);
                break;
            }

            case URI: {
                bitmap = ImageUtils.getContactPhoto(request.view.getContext(), request.uri);
                break;
            }

            default: {
                bitmap = null;
                break;
            }
        }

        return bitmap;
    }

    private void deliver(Bitmap bitmap, ImageRequest request) {
        // post runs ImageSetRunnable on the view's UI thread, while the cache is filled
        // immediately on this worker thread.
        ImageSetRunnable runnable = new ImageSetRunnable(bitmap, request);
        request.view.post(runnable);

        owner.cache.put(request.key, bitmap);
    }
}
