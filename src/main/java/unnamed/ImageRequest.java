/*
 * Immutable description of one image load, holding the target view, the source kind, its locations
 * and a fallback resource id. Its key joins the path (or the URI text) with the source name and
 * identifies the image in the cache, the view tag and viewKeys. equals and hashCode use path, url,
 * uri, view, source and container, but not key or resourceId.
 */
package unnamed;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Objects;

final class ImageRequest {
    public final ImageView view;
    public final Source source;
    public final String key;
    public final String path;
    public final String url;
    public final Uri uri;
    public final ViewGroup container;
    /**
     * Drawable resource id used by the worker's fallback; -1 means none.
     */
    public final int resourceId;

    enum Source {
        HTTP, RESOURCE, FILE, FILE_THUMBNAIL, VIDEO_THUMBNAIL, URI
    }

    ImageRequest(String path,
                 String url,
                 Uri uri,
                 ImageView view,
                 ViewGroup container,
                 Source source,
                 int resourceId) {
        this.path = path;
        this.url = url;
        this.uri = uri;
        this.resourceId = resourceId;
        this.view = view;
        this.source = source;
        this.container = container;

        // When path has no text, the URI's string form is used instead, and StringBuilder appends
        // "null" if both are absent; for example, path "b.jpg" with FILE gives "b.jpgFILE".
        this.key = new StringBuilder()
                .append(ValueChecks.hasText(path) ? path : uri != null ? uri.toString() : null)
                .append(source)
                .toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        ImageRequest that = (ImageRequest) o;

        if (!Objects.equals(path, that.path))
            return false;
        if (!Objects.equals(url, that.url))
            return false;
        if (!Objects.equals(uri, that.uri))
            return false;
        if (!Objects.equals(view, that.view))
            return false;
        if (source != that.source)
            return false;

        return Objects.equals(container, that.container);
    }

    @Override
    public final int hashCode() {
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        result = 31 * result + (view != null ? view.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (container != null ? container.hashCode() : 0);
        return result;
    }
}
