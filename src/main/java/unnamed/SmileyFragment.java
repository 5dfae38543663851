/*
 * Shows one page of emoticon images in a grid. On a tap, it posts the matching emoticon text as an
 * InsertEmoticon event on the EventBus. Page 0 gets no typed array, so its adapter falls back to
 * the favorite resource ids kept in default shared preferences. Pages 1 to 5 read their images
 * from a resource array, and taps there also move the tapped id to the front of the favorites
 * list. That list is stored as the ArrayList.toString() text and parsed back by loadFavorites.
 * onCreate must run before onCreateView and onActivityCreated because they use prefs, page and
 * activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bribevik.sip.event.InsertEmoticon;

import java.util.ArrayList;

import net.vtr.softphone.R;

@SuppressWarnings("WeakerAccess")
public final class SmileyFragment extends ActionBarFragment {

    // Public

    /**
     * This is the argument key to identify which of the smiley views the fragment should display.
     */
    public static final String ARG_PAGE_NR = "page_nr";

    // Private

    private Activity activity;

    /**
     * Page index read from ARG_PAGE_NR; it stays 0, which shows the favorites, when no arguments
     * are set or the key is absent.
     */
    private int page = 0;
    private GridView gridView;
    private SharedPreferences prefs;
    /**
     * Favorite drawable resource ids, most recent first, holding at most MAX_FAVORITES entries
     * after each change; the list is reloaded from preferences before every change.
     */
    final private ArrayList<Integer> favoriteIds = new ArrayList<>();
    private static final int MAX_FAVORITES = 10;
    SmileyAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            page = args.getInt(ARG_PAGE_NR);
        }

        activity = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_smiley, container, false);

        gridView = view.findViewById(R.id.gvSmiley);

        // Filled here, before the adapter exists, so the page 0 adapter created in
        // onActivityCreated already has ids to show.
        loadFavorites();

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new SmileyAdapter(activity.getApplicationContext());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The file path stored in the typed array is tried first; on page 0 the adapter
                // has no typed array, so getEmoticon returns null and the resource entry name is
                // used instead.
                String emoticon = emoticonFromPngPath(adapter.getEmoticon(position));
                final int resId = adapter.getResourceIdAt(position);

                // getResourceName returns package:type/entry, so a name like pkg:drawable/em_1f600
                // splits into two segments and yields the entry em_1f600.
                if (ValueChecks.isEmptyText(emoticon))
                    emoticon = emoticonFromDirPath(getResources().getResourceName(resId));

                if (ValueChecks.hasText(emoticon))
                    EventBus.getInstance().post(new InsertEmoticon(emoticon).from(this));

                // Taps on the favorites page itself do not reorder the favorites.
                if (page != 0 && resId != 0)
                    addFavorite(resId);
            }
        });

        // Only pages 1 to 5 get a typed array; any other page, including 0, leaves the adapter on
        // the favorites list.
        switch (page) {
            case 1:
                adapter.setTypedArray(getResources().obtainTypedArray(R.array.smiley_res_1));
                break;
            case 2:
                adapter.setTypedArray(getResources().obtainTypedArray(R.array.smiley_res_2));
                break;
            case 3:
                adapter.setTypedArray(getResources().obtainTypedArray(R.array.smiley_res_3));
                break;
            case 4:
                adapter.setTypedArray(getResources().obtainTypedArray(R.array.smiley_res_4));
                break;
            case 5:
                adapter.setTypedArray(getResources().obtainTypedArray(R.array.smiley_res_5));
                break;
        }
    }

    private void saveFavorites() {
        // ArrayList.toString() writes the ids as [a, b, c], the exact form loadFavorites strips
        // and splits; nothing is written when ValueChecks.hasListItems rejects the list.
        if (ValueChecks.hasListItems(favoriteIds))
            prefs.edit().putString("prefs_favorite_emojis", favoriteIds.toString()).apply();
    }

    private void addFavorite(int resId) {
        // Start from the stored list so favorites added from other pages are kept.
        loadFavorites();

        // remove(indexOf(...)) removes by position, because remove(resId) with an int argument
        // would treat the id itself as an index.
        if (favoriteIds.contains(resId))
            favoriteIds.remove(favoriteIds.indexOf(resId));

        // The newest favorite goes to the front, so tapping an existing one moves it up instead of
        // adding a duplicate.
        favoriteIds.add(0, resId);

        // Allow no more than MAX_FAVORITES favorites in the list.
        final int listSize = favoriteIds.size();
        // Removes entries from the end down to index MAX_FAVORITES; with 11 ids the loop removes
        // index 10 and leaves 10.
        for (int i = listSize - 1; i >= MAX_FAVORITES; i--)
            favoriteIds.remove(i);

        saveFavorites();
    }

    final void loadFavorites() {
        final String iconIds = prefs.getString("prefs_favorite_emojis", null);
        // Cleared first, so a missing or blank preference leaves an empty list rather than stale
        // ids.
        favoriteIds.clear();
        if (ValueChecks.hasText(iconIds)) {
            // Example: [524303, 524287, 523118, 524002, 523265]
            for (String iconId : iconIds.substring(1, iconIds.length() - 1).split(", ")) {
                favoriteIds.add(Integer.parseInt(iconId));
            }
        }
    }

    private static String emoticonFromPngPath(String path) {
        if (ValueChecks.hasText(path)) {
            final String[] segments = path.split("/");
            // Expects a three-part path such as res/drawable/em_1f600.png; the .png suffix is
            // removed before the name is converted.
            if (segments.length == 3) {
                if (ValueChecks.hasText(segments[2]))
                    return codePointsToEmoticon(segments[2].replace(".png", ""));
            }
        }

        return null;
    }

    private static String emoticonFromDirPath(String path) {
        if (ValueChecks.hasText(path)) {
            final String[] segments = path.split("/");
            if (segments.length == 2)
                return codePointsToEmoticon(segments[1]);
        }

        return null;
    }

    /**
     * @param codePoints str formatted as <code>em_xxxx</code> or <code>em_xxxxem_xxxx</code>
     * @return String with emoticons or null
     */
    private static String codePointsToEmoticon(final String codePoints) {
        // Each em_ prefix marks one hexadecimal code point. em_1f600 splits into an empty first
        // piece and 1f600, giving length 2 and one character. Two prefixes give length 3 and two
        // characters joined. Any other count returns null.
        if (ValueChecks.hasText(codePoints) && codePoints.startsWith("em")) {
            final String[] emoticons = codePoints.split("em_");
            if (emoticons.length == 2) {
                // Character.toChars yields a surrogate pair for code points above 0xFFFF, so the
                // result may be two chars long.
                return String.valueOf(Character.toChars(Integer.parseInt(emoticons[1], 16)));
            } else if (emoticons.length == 3) {
                final char[] first = Character.toChars(Integer.parseInt(emoticons[1], 16));
                final char[] second = Character.toChars(Integer.parseInt(emoticons[2], 16));
                return String.valueOf(first) + String.valueOf(second);
            }
        }

        return null;
    }

    private void refreshFavorites() {
        loadFavorites();
        adapter.notifyDataSetChanged();
    }

    /**
     * Serves either the current page's typed array or, when none is set, the favoriteIds list of
     * the enclosing fragment.
     */
    final class SmileyAdapter extends BaseAdapter {
        TypedArray typedArray = null;
        private final Context context;

        public SmileyAdapter(Context context) {
            this.context = context;
        }

        /**
         * The old array is recycled before it is replaced, so the adapter owns each array handed
         * to it.
         */
        public final void setTypedArray(TypedArray ta) {
            if (typedArray != null)
                typedArray.recycle();
            typedArray = ta;
        }

        @Override
        public final int getCount() {
            return typedArray != null ? typedArray.length() : favoriteIds.size();
        }

        @Override
        public final Object getItem(int position) {
            return getEmoticon(position);
        }

        @Override
        public final long getItemId(int position) {
            // Every item reports id 0; the click handler works from the position instead.
            return 0;
        }

        public final String getEmoticon(int position) {
            // Returns null for the favorites list, which has no typed array, and for positions
            // past the array end.
            if (typedArray != null && typedArray.length() > position)
                return typedArray.getString(position);

            return null;
        }

        private int getResourceIdAt(int position) {
            // The fallback -1 is returned for array entries that are not resource references.
            return typedArray != null ? typedArray.getResourceId(position, -1) : favoriteIds.get(position);
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // convertView is reused when the grid supplies one; new cells are full width and 50 dp
            // tall, with the image centred and unscaled.
            if (convertView == null) {
                imageView = new ImageView(context);

                final int widthPx = ViewGroup.LayoutParams.MATCH_PARENT;
                final int heightPx = UiUtils.dpToPixels(50, context);
                final int width = widthPx;
                final int height = heightPx;
                final AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);

                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                imageView = (ImageView) convertView;
            }

            if (typedArray != null)
                imageView.setImageResource(typedArray.getResourceId(position, -1));
            else
                imageView.setImageResource(favoriteIds.get(position));

            return imageView;
        }
    }

}
