package unnamed;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Spannable utils provides functionality for spanning text with provided spans.
 */
public final class SpannableUtils {

	/**
	 * Concatenates set of charsequences with given spannable objects.
	 *
	 * @param arr           Char sequence array.
	 * @param spanObjects   List of object to apply to the text. All objects are assigned to whole text.
	 *
	 * @return Spannable object.
	 */
	public static CharSequence concatWithSpans(CharSequence[] arr, Object ... spanObjects){
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

		// Setting initial span setup for text
		attachSpansEmpty(stringBuilder, spanObjects);

		// Actual to text concatenation.
		for(CharSequence s : arr) {
			stringBuilder.append(s);
		}

		// Fill spans with real length of text
		attachSpansToText(stringBuilder, spanObjects);

		return stringBuilder;
	}

	/**
	 * Attach set of spanning objects to spannable, assigns 0-0 indexes.
	 * Android does not support zero length spans with exclusive-exclusive flags,
	 * so spans are set with 0 length first, then the indexes are expanded after appending the text.
	 *
	 * @param spannable   Spannable object to set spans to.
	 * @param spans       Span objects.
	 */
	private static void attachSpansEmpty(Spannable spannable, Object [] spans){
		for(Object span : spans) {
			// An inclusive start keeps a zero-length span at offset 0 valid, which the
			// exclusive-exclusive flag would not allow.
			spannable.setSpan(span, 0,0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Attach spans to spannable list. Span indexes are from 0 to current length.
	 * Spans are removed when the text is empty.
	 *
	 * @param spannable   Spannable to set spans to.
	 * @param spans       Span objects.
	 */
	private static void attachSpansToText(Spannable spannable, Object [] spans){
		int length = spannable.length();
		for(Object span : spans){
			if (length > 0) {
				spannable.setSpan(span, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}else{
				spannable.removeSpan(span);
			}
		}
	}

	private static CharSequence bold(CharSequence ... arr){
		return concatWithSpans(arr, new StyleSpan(Typeface.BOLD));
	}

	private static CharSequence italic(CharSequence ... arr){
		return concatWithSpans(arr, new StyleSpan(Typeface.ITALIC));
	}

	private static CharSequence colored(int color, CharSequence ... arr){
		return concatWithSpans(arr, new ForegroundColorSpan(color));
	}
}
