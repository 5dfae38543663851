package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * Helpers for String type Lists
 * 
 */
public final class ListStrings {

	/**
	 * Throws NullPointerException for a null list; the result looks like "[a, b]".
	 */
	private static String listToString(final List<String> list) {
		return Arrays.toString(list.toArray());
	}
}
