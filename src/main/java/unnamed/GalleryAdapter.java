package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import net.vtr.softphone.R;

/**
 * Adapter that shows chat attachment images from their file paths.
 */
public final class GalleryAdapter extends BaseAdapter {

    private final ImageLoader imageLoader;
    private final ArrayList<ChatAttachment> items;
    private final Context context;

    @Override
    public Object getItem(int index) {
        return getGalleryItem(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    /**
     * Adapter for setting images from ChatAttachment.
     *
     * @param context     context for inflating layout
     * @param imageLoader loader for displaying images
     */
    private GalleryAdapter(Context context, ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        this.context = context;
        this.items = new ArrayList<>();
    }

    /**
     * Sets items for adapter.
     *
     * @param items data for adapter
     */
    private void setItems(ArrayList<ChatAttachment> items) {
        // A null or empty list leaves the current items in place rather than clearing them.
        if (ValueChecks.hasListItems(items)) {
            this.items.clear();

            this.items.addAll(items);
        }
    }

    /**
     * Getting single item for position.
     *
     * @param position index for item
     * @return ChatAttachment which contains data used in adapter
     */
    private ChatAttachment getGalleryItem(int position) {
        if ((position >= 0) && (this.items.size() > position)) {
            return this.items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryViewHolder holder;

        if (convertView == null) {

            // Creating convertView
            convertView = View.inflate(this.context,
                    R.layout.adapter_gallery,
                    null);
            // The tag is only set below when the item has a path. A new view created for an item
            // without a path comes back untagged, and a later reuse of that view gets a null
            // holder.
            holder = new GalleryViewHolder(convertView);

        } else {

            // Getting holder
            holder = (GalleryViewHolder) convertView.getTag();
        }

        // Getting data for this position from list
        ChatAttachment item = getGalleryItem(position);

        // Processing data from list
        if (item != null && ValueChecks.hasText(item.path)) {
            // Getting image
            this.imageLoader.displayFile(item.path, holder.imageView);

            // Setting new holder
            convertView.setTag(holder);
        }

        // Returning cache
        return convertView;
    }

    final class GalleryViewHolder {

        final ImageView imageView;

        GalleryViewHolder(View view) {
            this.imageView = (ImageView) view.findViewById(R.id.galleryItem);
        }
    }
}
