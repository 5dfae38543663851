/*
 * Computes set and list union, intersection, difference and symmetric difference, treating null
 * and empty inputs alike through ValueChecks. The list versions keep the order of their inputs and
 * compare items with equals through linear contains calls. Four methods hand back one of the
 * caller's own collections instead of a new one when the other input is empty, so changes to that
 * result reach the input.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("UnusedDeclaration")
public final class CollectionUtils {

    @NonNull
    private static <T> Set<T> union(@Nullable final Set<T> set1, @Nullable final Set<T> otherSet) {
        // The result is always a new HashSet, so neither input is changed, and a null input counts
        // as empty.
        final Set<T> set = new HashSet<T>();
        if (ValueChecks.hasSetItems(set1)) {
            set.addAll(set1);
        }
        if (!ValueChecks.hasSetItems(otherSet)) {
            return set;
        }
        set.addAll(otherSet);
        return set;
    }

    @NonNull
    private static <T> Set<T> intersection(@Nullable final Set<T> set1, @Nullable final Set<T> otherSet) {
        final Set<T> set = new HashSet<T>();

        if (!ValueChecks.hasSetItems(set1) || !ValueChecks.hasSetItems(otherSet)) {
            return set;
        }

        // Example: {1,2,3} and {2,3,4} give {2,3}.
        for (final T item : set1) {
            if (otherSet.contains(item)) {
                set.add(item);
            }
        }
        return set;
    }

    /**
     * Items of otherSet that are not in set1.
     */
    @NonNull
    private static <T> Set<T> difference(@Nullable final Set<T> set1, @Nullable final Set<T> otherSet) {
        final Set<T> set = new HashSet<T>();

        // An empty or null otherSet gives a new empty set, and an empty set1 returns otherSet
        // itself: set1 {1} with otherSet {1,2} gives {2}.
        if (ValueChecks.isEmptySet(otherSet)) return set;
        if (ValueChecks.isEmptySet(set1)) return otherSet;

        for (final T item : otherSet)
            if (!set1.contains(item))
                set.add(item);

        return set;
    }

    @NonNull
    private static <T> Set<T> symmetricDifference(@Nullable final Set<T> set1, @Nullable final Set<T> otherSet) {
        final Set<T> set = new HashSet<T>();
        if (ValueChecks.hasSetItems(set1) && ValueChecks.hasSetItems(otherSet)) {
            // Example: {1,2} and {2,3}; the first loop adds 3 and the second adds 1, giving {1,3}.
            for (final T item : otherSet) {
                if (!set1.contains(item)) {
                    set.add(item);
                }
            }
            for (final T item : set1) {
                if (!otherSet.contains(item)) {
                    set.add(item);
                }
            }
            return set;
        } else {
            // With set1 empty, a non-null otherSet is returned as is, even when empty, and a null
            // one yields the new empty set. Otherwise set1 has items, so otherSet is empty and
            // set1 is returned.
            if (ValueChecks.isEmptySet(set1)) {
                if (otherSet != null) {
                    return otherSet;
                } else {
                    return set;
                }
            } else if (ValueChecks.isEmptySet(otherSet)) {
                return set1;
            }
        }
        return set;
    }

    /**
     * Null and empty both give 0.
     */
    private static int setSize(@Nullable final Set<?> set) {
        if (ValueChecks.hasSetItems(set)) {
            return set.size();
        } else {
            return 0;
        }
    }


    @NonNull
    private static <T> List<T> listUnion(@Nullable final List<T> list1, @Nullable final List<T> otherList2) {
        final List<T> list = new ArrayList<T>();
        if (ValueChecks.hasListItems(list1)) list.addAll(list1);
        if (!ValueChecks.hasListItems(otherList2))
            return list;
        // Duplicates within list1 stay, but items of otherList2 already present are skipped:
        // [a,a,b] and [b,c,c] give [a,a,b,c].
        for (final T item : otherList2)
            if (!list.contains(item))
                list.add(item);
        return list;
    }

    @NonNull
    public static <T> List<T> listIntersection(@Nullable final List<T> list1, @Nullable final List<T> otherList2) {
        final List<T> list = new ArrayList<T>();

        if (!ValueChecks.hasListItems(list1) || !ValueChecks.hasListItems(otherList2))
            return list;

        // Keeps list1's order and duplicates: [a,a,b] and [a,c] give [a,a].
        for (final T item : list1)
            if (otherList2.contains(item))
                list.add(item);

        return list;
    }

    /**
     * Items of otherList2 that are not in list1.
     */
    @NonNull
    private static <T> List<T> listDifference(@Nullable final List<T> list1, @Nullable final List<T> otherList2) {
        final List<T> list = new ArrayList<T>();

        if (ValueChecks.isEmptyList(otherList2)) return list;
        // An empty list1 returns the caller's otherList2 instance. Otherwise the items of
        // otherList2 not in list1 are copied, duplicates included.
        if (ValueChecks.isEmptyList(list1)) return otherList2;

        for (final T item : otherList2)
            if (!list1.contains(item))
                list.add(item);

        return list;
    }


    @NonNull
    private static <T> List<T> listSymmetricDifference(@Nullable final List<T> list1, @Nullable final List<T> otherList2) {
        final List<T> list = new ArrayList<T>();
        if (ValueChecks.hasListItems(list1) && ValueChecks.hasListItems(otherList2)) {
            // Unmatched items of otherList2 come first, then those of list1: [a,b] and [b,c] give
            // [c,a].
            for (final T item : otherList2) {
                if (!list1.contains(item))
                    list.add(item);
            }
            for (final T item : list1) {
                if (!otherList2.contains(item))
                    list.add(item);
            }
            return list;
        } else {
            if (ValueChecks.isEmptyList(list1)) {
                if (otherList2 != null) {
                    return otherList2;
                } else {
                    return list;
                }
            } else if (ValueChecks.isEmptyList(otherList2))
                return list1;
        }
        return list;
    }

    private static int listSize(@Nullable final List<?> list) {
        if (ValueChecks.hasListItems(list))
            return list.size();
        else
            return 0;
    }
}
