/*
 * Turns a list of call records into flat rows for an Android list. A null placeholder row goes
 * before each run of records whose formatted day differs from the previous one, so date headers
 * sit between calls. setEntries builds three structures: the entries list, a parallel
 * sectionIndexes list holding each row's section number, and an array of section titles. getView,
 * the SectionIndexer methods and isEnabled all read these by position. Row views are reused
 * through holders stored in the view tag, and each call row shows one of three prebuilt circular
 * icons chosen by call direction.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.vtr.softphone.R;

public final class CallLogAdapter extends BaseAdapter implements SectionIndexer {
	
	private final Activity activity;
	private final LayoutInflater inflater;
	/**
	 * Runs parallel to entries and has the same length. Element i is the section number of row i,
	 * counting from 0, and a day's header row and record rows share one number.
	 */
	private final ArrayList<Integer> sectionIndexes = new ArrayList<>();
	// A null entry marks a date section header.
	private final ArrayList<MessageRecord> entries = new ArrayList<>();

	/**
	 * Row index that getView marks as selected; -1 matches no row.
	 */
	public int selectedPosition = -1;
	private String[] sectionTitles;

	private Bitmap outgoingIcon;
	private Bitmap incomingIcon;
	private Bitmap missedIcon;

	private int accentColor;
	private int secondaryTextColor;

	private static final int VIEW_TYPE_SECTION = 0;
	private static final int VIEW_TYPE_ENTRY = 1;
	private static final int VIEW_TYPE_EXTRA = 2;

	public CallLogAdapter(final Activity activity) {
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Icons are 44 dp square with 18 dp padding, converted to pixels once here and shared by
		// every row. If any step throws, the trace is printed and the fields not yet set keep
		// their defaults: null bitmaps and color 0.
		try {
			final int size = UiUtils.dpToPixels(44, activity.getApplicationContext());
			final int padding = UiUtils.dpToPixels(18, activity.getApplicationContext());
			outgoingIcon = AvatarBitmaps.createImageAvatar(
					activity.getBaseContext(),
					size,
					size,
					ContextCompat.getColor(activity, R.color.circular_icon_outgoing_call),
					padding,
					R.drawable.sym_call_outgoing);

			incomingIcon = AvatarBitmaps.createImageAvatar(
					activity.getBaseContext(),
					size,
					size,
					ContextCompat.getColor(activity, R.color.circular_icon_incoming_call),
					padding,
					R.drawable.sym_call_incoming);

			missedIcon = AvatarBitmaps.createImageAvatar(
					activity.getBaseContext(),
					size,
					size,
					ContextCompat.getColor(activity, R.color.circular_icon_missed_call),
					padding,
					R.drawable.sym_call_missed);

			accentColor = ContextCompat.getColor(activity, R.color.accentColor);
			secondaryTextColor = ContextCompat.getColor(activity, R.color.textColorSecondary);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private void clearEntries() {
		entries.clear();
		sectionIndexes.clear();
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the rows from calllog in its given order and does not itself call
	 * notifyDataSetChanged. A null list leaves both lists empty, while sectionTitles keeps its
	 * previous array.
	 */
	public void setEntries(final List<MessageRecord> calllog) {
		try{
			entries.clear();
			sectionIndexes.clear();
			if (calllog == null) return;

			final Iterator<MessageRecord> records = calllog.iterator();
			String previousDate = null;
			int sectionIndex = -1;
			final ArrayList<String> sectionTitles = new ArrayList<>();
			while (records.hasNext()) {
				final MessageRecord record = records.next();
				if (record == null) continue;
				final String date = UiUtils.formatDayMonthName(record.date);
				// A header is added only when the day differs from the previous non-null record,
				// so records should arrive grouped by day. For example, days A, A, B give rows
				// [null, A1, A2, null, B1], section numbers [0,0,0,1,1] and titles [A, B]. A day
				// that reappears later gets a second header and title.
				if (!ValueChecks.textEquals(date, previousDate)) {
					entries.add(null);
					sectionIndex++;
					sectionIndexes.add(sectionIndex);
					sectionTitles.add(date);
				}
				entries.add(record);
				sectionIndexes.add(sectionIndex);
				previousDate = date;
			}
			this.sectionTitles = new String[sectionTitles.size()];
			sectionTitles.toArray(this.sectionTitles);
		}catch(final Exception e){
			e.printStackTrace();
			entries.clear();
			sectionIndexes.clear();
		}
	}

	/**
	 * Records that are neither incoming, outgoing nor missed get the incoming icon.
	 */
	private Bitmap getIcon(final MessageRecord record) {
		if (record.isIncoming()) {
			return incomingIcon;
		} else if (record.isOutgoing()) {
			return outgoingIcon;
		} else if (record.isMissed()) {
			return missedIcon;
		} else {
			return incomingIcon;
		}
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	/**
	 * Out-of-range positions return null, the same as a header. They therefore count as the
	 * section type in getItemViewType and are reported as not enabled.
	 */
	public MessageRecord getEntry(final int position) {
		return entries.size() > position && position >= 0 ? entries.get(position) : null;
	}

	@Override
	public Object getItem(final int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public int getItemViewType(final int position) {
		return getEntry(position) == null ? VIEW_TYPE_SECTION : VIEW_TYPE_ENTRY;
	}

	@Override
	public View getView(final int position, View v, final ViewGroup parent) {
		// A fresh view is inflated with the layout for its type, and its holder is saved as the
		// tag. A recycled view has its tag read back; the list recycles views per view type, of
		// which there are two here.
		final int type = getItemViewType(position);
		final MessageRecord record = getEntry(position);
		EntryViewHolder entryHolder = null;
		SectionViewHolder sectionHolder = null;
		if (v == null) {
			if (type == VIEW_TYPE_SECTION) {
				v = inflater.inflate(R.layout.adapter_log_section, parent, false);
				sectionHolder = new SectionViewHolder(v);
				v.setTag(sectionHolder);
			} else {
				v = inflater.inflate(R.layout.adapter_log, parent, false);
				entryHolder = new EntryViewHolder(v);
				v.setTag(entryHolder);
			}
		} else {
			if (type == VIEW_TYPE_SECTION) {
				sectionHolder = (SectionViewHolder) v.getTag();
			} else {
				entryHolder = (EntryViewHolder) v.getTag();
			}
		}

		if (type == VIEW_TYPE_ENTRY && entryHolder != null && record != null) {
			// The name comes from the matching contact if one is found with a non-blank name,
			// otherwise from the number. If neither has text, the record keeps its earlier
			// displayName. The result is written back into the shared record object.
			final ContactStore contactStore = ContactStore.getInstance();
			final ContactRecord contact = contactStore.findContact(record);
			if (contact != null && ValueChecks.hasText(contact.getDisplayName())) {
				record.displayName = contact.getDisplayName();
			} else if (ValueChecks.hasText(record.number)) {
				record.displayName = record.number;
			}
			// Without both texts the row is cleared so a recycled view shows nothing stale.
			if (ValueChecks.hasText(record.displayName) && ValueChecks.hasText(record.number)) {
				entryHolder.image.setImageBitmap(getIcon(record));

				if (record.isMissed()) {
					entryHolder.duration.setVisibility(View.INVISIBLE);
				} else {
					entryHolder.duration.setVisibility(View.VISIBLE);
					// The duration is cast to int before formatting.
					entryHolder.duration.setText(UiUtils.formatDuration((int) record.duration));
				}

				// Equal sender and recipient means no contact name was found. Together with a
				// negative contactId, the number line shows the unknown-caller text.
				if (ValueChecks.textEquals(record.displayName, record.number) && record.contactId < 0) {
					entryHolder.name.setText(record.displayName);
					entryHolder.number.setText(activity.getString(R.string.caller_unknown));
					if (!AppConfig.getInstance().isShowUnknownCaller()) {
						entryHolder.number.setVisibility(View.GONE);
					}
				} else {
					entryHolder.name.setText(record.displayName);
					entryHolder.number.setText(record.number);
					entryHolder.number.setVisibility(View.VISIBLE);
				}
				try {
					// If time formatting throws IllegalArgumentException, the time text is left
					// empty rather than failing the row.
					entryHolder.time.setText(String.format("%s %s", activity.getString(R.string.calllog_date_prefix), UiUtils.formatClockTime(record.date)));
				} catch (IllegalArgumentException e) {
					entryHolder.time.setText("");
				}

				// Unseen missed calls are drawn bold, with the time in the accent color. The else
				// branch resets the typeface and color because the view may be reused from such a
				// row.
				if (record.isMissed() && !record.seen) {
					entryHolder.name.setTypeface(null, Typeface.BOLD);
					entryHolder.time.setTypeface(null, Typeface.BOLD);
					entryHolder.number.setTypeface(null, Typeface.BOLD);
					entryHolder.time.setTextColor(accentColor);
				} else {
					entryHolder.name.setTypeface(null, Typeface.NORMAL);
					entryHolder.time.setTypeface(null, Typeface.NORMAL);
					entryHolder.number.setTypeface(null, Typeface.NORMAL);
					entryHolder.time.setTextColor(secondaryTextColor);
				}

				// For a contact flagged hidden, the config setting decides whether the number is
				// visible, overriding the visibility set above.
				if (contact != null && contact.hidden) {
					entryHolder.number.setVisibility(AppConfig.getInstance().isShowXmppPhoneNumber() ? View.VISIBLE : View.GONE);
				}
			} else {
				entryHolder.image.setImageBitmap(null);
				entryHolder.name.setText("");
				entryHolder.number.setText("");
				entryHolder.time.setText("");
				entryHolder.duration.setText("");
			}
		} else if (type != -1 && sectionHolder != null) {
			// The row's section number indexes sectionTitles directly. A blank title leaves the
			// text the reused view already had.
			final int section = getSectionForPosition(position);
			final String title = sectionTitles[section];
			if (ValueChecks.hasText(title)) {
				sectionHolder.title.setText(title);
			}
		}

		// The selected state is applied to header and call rows alike.
		v.setSelected(position == selectedPosition);
		return v;
	}

	@Override
	public int getPositionForSection(final int section) {
		// indexOf returns the first row with this section number, which is that day's header row.
		// For example, section 1 in [0,0,0,1,1] gives 3, and a negative section gives 0.
		return sectionIndexes.size() > section && section >= 0 ? sectionIndexes.indexOf(section) : 0;
	}

	@Override
	public int getSectionForPosition(final int position) {
		// Out-of-range positions map to section 0.
		return sectionIndexes.size() > position && position >= 0 ? sectionIndexes.get(position) : 0;
	}

	@Override
	public Object[] getSections() {
		return sectionTitles;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, headers and call rows, matching the two values getItemViewType returns.
		return 2;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Only call rows are enabled and headers are not, which is why areAllItemsEnabled returns
	 * false.
	 */
	@Override
	public boolean isEnabled(final int position) {
		return getItemViewType(position) == VIEW_TYPE_ENTRY;
	}

	private void setSelectedPosition(final int position) {
		this.selectedPosition = position;
	}

	final class SectionViewHolder {
		final TextView title;

		SectionViewHolder(final View v) {
			// The root view of the section layout is itself the TextView.
			title = (TextView) v;
		}
	}

	final class EntryViewHolder {
		final ImageView image;
		final TextView name;
		final TextView time;
		final TextView number;
		final TextView duration;

		/**
		 * Looks up the five child views once per inflated row, so getView does not repeat
		 * findViewById on reuse.
		 */
		EntryViewHolder(final View v) {
			image = (ImageView) v.findViewById(R.id.logImage);
			name = (TextView) v.findViewById(R.id.tvName);
			time = (TextView) v.findViewById(R.id.tvTime);
			number = (TextView) v.findViewById(R.id.tvPhoneNumber);
			duration = (TextView) v.findViewById(R.id.tvDuration);
		}
	}
}
