/*
 * Null-safe emptiness checks for text, arrays, lists, collections, sparse arrays, vectors, maps
 * and sets. Each has* method is true only for a non-null value with at least one element, and each
 * isEmpty* method is its exact negation, so null counts as empty. The @Contract annotations state
 * the result for null to static analysis tools.
 */
package unnamed;

import androidx.annotation.Nullable;
import org.jetbrains.annotations.Contract;

import android.util.SparseArray;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class ValueChecks {

	@Contract(value = "null -> false")
	public static boolean hasText(@Nullable final CharSequence seq) {
		return seq != null && seq.length() > 0;
	}

	@Contract(value = "null -> false")
	public static boolean hasArrayItems(@Nullable final Object[] items) {
		return items != null && items.length > 0;
	}

	@Contract(value = "null -> false")
	public static boolean hasListItems(@Nullable final List<?> list) {
		return !(list == null || list.isEmpty());
	}

	@Contract(value = "null -> false")
	public static boolean hasCollectionItems(@Nullable final Collection<?> coll) {
		return !(coll == null || coll.isEmpty());
	}

	@Contract(value = "null -> false")
	public static boolean hasSparseItems(@Nullable final SparseArray<?> sparse) {
		return sparse != null && sparse.size() > 0;
	}

	@Contract(value = "null -> false")
	private static boolean hasVectorItems(@Nullable final Vector<?> vector) {
		return vector != null && !vector.isEmpty();
	}

	@Contract(value = "null -> false")
	public static boolean hasMapEntries(@Nullable final Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}

	@Contract(value = "null -> false")
	public static boolean hasSetItems(@Nullable final Set<?> set) {
		return !(set == null || set.isEmpty());
	}

	@Contract(value = "null -> true")
	public static boolean isEmptyText(@Nullable final CharSequence seq) {
		return !hasText(seq);
	}

	@Contract(value = "null -> true")
	private static boolean isEmptyArray(@Nullable final Object[] itenms) {
		return !hasArrayItems(itenms);
	}

	@Contract(value = "null -> true")
	public static boolean isEmptySparse(@Nullable final SparseArray<?> sparse) {
		return !hasSparseItems(sparse);
	}

	@Contract(value = "null -> true")
	public static boolean isEmptyList(@Nullable final List<?> list) {
		return !hasListItems(list);
	}

	@Contract(value = "null -> true")
	private static boolean isEmptyCollection(@Nullable final Collection<?> coll) {
		return !hasCollectionItems(coll);
	}

	@Contract(value = "null -> true")
	public static boolean isEmptyMap(@Nullable final Map<?, ?> map) {
		return !hasMapEntries(map);
	}

	/**
	 * CollectionUtils relies on this to choose its shortcuts for null or empty sets.
	 */
	@Contract(value = "null -> true")
	public static boolean isEmptySet(@Nullable final Set<?> set) {
		return !hasSetItems(set);
	}

	/**
	 * True only if both sequences are non-empty and have the same text.
	 */
	public static boolean textEquals(@Nullable final CharSequence seq1, @Nullable final CharSequence seq2) {
		try {
			// Null or empty text on either side gives false, so two empty strings do not count as
			// equal. Otherwise contents are compared through toString, so a String and a
			// StringBuilder holding the same characters match. Any exception thrown during the
			// comparison yields false.
			return hasText(seq1) && hasText(seq2) && seq1.toString().equals(seq2.toString());
		} catch (final Exception e) {
			return false;
		}
	}
}
