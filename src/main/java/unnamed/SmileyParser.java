/*
 * Turns emoji characters in text into inline image spans. The constructor builds a map from emoji
 * strings to drawable ids out of five typed-array resources, then compiles one regex alternation
 * from the map's keys. addSmileys scans text with that regex and lays a square image span over
 * each match. The map and pattern are fixed once the single shared instance exists; only the span
 * size changes, through setSmileySize, and the new size applies to later addSmileys calls.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.vtr.softphone.R;

public final class SmileyParser {

	@NonNull
	private final HashMap<String, Integer> smileyMap;
	/**
	 * Alternatives follow HashMap iteration order, so when one key is a prefix of another, which
	 * of them matches at a position is not fixed.
	 */
	private final Pattern smileyPattern;

    /**
     * Edge length in pixels of each square image; it stays 50 until setSmileySize runs.
     */
    private int smileySize = 50;
    private static SmileyParser instance;

	private SmileyParser(Context context) {
		super();
		this.smileyMap = loadSmileys(context);
		this.smileyPattern = buildPattern();
	}

    /**
     * Created on the first call; that call's context is the one whose resources are read, and
     * contexts passed later are ignored.
     */
    public static SmileyParser getInstance(Context context) {
        if (instance == null) {
            instance = new SmileyParser(context);
        }
        return instance;
    }

    private static void resetInstance(Context context) {
        instance = new SmileyParser(context);
    }

	private static HashMap<String, Integer> loadSmileys(Context context) {
		HashMap<String, Integer> map = new HashMap<String, Integer>();

		// read all smiley items from resources
        int smileyResources[] = {
                R.array.smiley_res_1,
                R.array.smiley_res_2,
                R.array.smiley_res_3,
                R.array.smiley_res_4,
                R.array.smiley_res_5
        };

        for (int smileyRes : smileyResources) {
            TypedArray smileys = context.getResources().obtainTypedArray(smileyRes);
            for (int i =0; i < smileys.length(); i++) {
                // Items that are not resource references get -1 and fail the id > 0 check, as do
                // items whose path does not decode; a duplicate emoji in a later array overwrites
                // the earlier entry.
                int id = smileys.getResourceId(i, -1);
                String path = smileys.getString(i);
                String emoji = SmileyParser.toEmojiFromCode(path);
                if (ValueChecks.hasText(emoji) && id > 0) {
                    map.put(emoji, id);
                }
            }
            // A TypedArray must not be used after recycle, so this runs only after the inner loop
            // is done with it.
            smileys.recycle();
        }

		return map;
	}

	/**
	 * Decode a resource path ending in "em_1F44F" to android smiley
	 */
    private static String toEmojiFromCode(String path) {
        // Example: "res/drawable/em_1F44F.png" splits into three fields, the last loses ".png",
        // and splitting "em_1F44F" on "em_" gives ["", "1F44F"], so code point 0x1F44F is returned
        // as a surrogate pair. A name holding two codes gives three fields and two joined code
        // points; other shapes return null, and hex that fails to parse throws
        // NumberFormatException.
        if (ValueChecks.hasText(path)) {
            String[] pathFields = path.split("/");
            if (pathFields.length == 3 && ValueChecks.hasText(pathFields[2])) {
                String emoji = pathFields[2].replace(".png", "");
                if (ValueChecks.hasText(emoji) && emoji.startsWith("em")) {
                    String[] emojiFields = emoji.split("em_");
                    if (emojiFields.length == 2) {
                        return String.valueOf(Character.toChars(Integer.parseInt(emojiFields[1], 16)));
                    } else if (emojiFields.length == 3) {
                        char[] first = Character.toChars(Integer.parseInt(emojiFields[1], 16));
                        char[] second = Character.toChars(Integer.parseInt(emojiFields[2], 16));
                        return String.valueOf(first) + String.valueOf(second);
                    }
                }
            }
        }
        return null;
    }

	private Pattern buildPattern() {

		StringBuilder patternString = new StringBuilder(smileyMap.size() * 7);
		patternString.append('(');
		for (String s : smileyMap.keySet()) {
			patternString.append(Pattern.quote(s));
			patternString.append('|');
		}
		// Swaps the trailing '|' for ')'. With an empty map the builder holds only "(", which
		// becomes ")", and compiling that throws PatternSyntaxException.
		patternString.replace(patternString.length() - 1, patternString.length(), ")");

		return Pattern.compile(patternString.toString().trim());

	}

	public final CharSequence addSmileys(final Context context, final CharSequence cs) {
        if (ValueChecks.hasText(cs)) {
            // The text with every emoji removed. If only whitespace remains, the message is emoji
            // only and spans align to the bottom; text of two emoji leaves "" and gets
            // ALIGN_BOTTOM, while "hi " plus one emoji leaves "hi " and gets ALIGN_BASELINE.
            String emptyResult = cs.toString().replaceAll(smileyPattern.toString(), "");

            SpannableStringBuilder mSpan = new SpannableStringBuilder(cs);
            Matcher matcher = smileyPattern.matcher(cs);
            while (matcher.find()) {
                Integer resId = smileyMap.get(matcher.group());
                if (resId != null) {

                    Drawable smiley = ContextCompat.getDrawable(context, resId);
                    if (smiley != null) {
                        smiley.setBounds(0, 0, smileySize, smileySize);

                        ImageSpan imageSpan = (emptyResult.trim().length() > 0 ?
                                new ImageSpan(smiley, ImageSpan.ALIGN_BASELINE) :
                                new ImageSpan(smiley, ImageSpan.ALIGN_BOTTOM) );

                        // Exclusive on both ends, so text typed right next to a span is not drawn
                        // as part of the image.
                        mSpan.setSpan(imageSpan,
                                matcher.start(),
                                matcher.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return mSpan;
        }
        return null;
	}

    /***
     * Remove smiley from the text. Takes text to remove smiley from and start index of removal.
     */
    private CharSequence removeSmileyAt(CharSequence cs, int start, int count) {
        if (ValueChecks.hasText(cs)) {

            if (start + count <= cs.length()) {

                CharSequence removal = cs.subSequence(start, start + count);
                Matcher match = smileyPattern.matcher(removal);
                if (match.find() && match.end() == removal.length()) {
                    String result = cs.subSequence(0, start).toString() + cs.subSequence(start + count, cs.length()).toString();
                    return result;
                }
            }
        }
        return cs;
    }

    public final void setSmileySize(Context context, int smileySize, WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // The size is treated as density-independent: 20 at density 2.0 gives 40 pixels. A size of
        // 0 falls back to a fixed 17 pixels with no scaling.
        float scaleFactor = context.getResources().getDisplayMetrics().density;

        if (smileySize != 0 && scaleFactor != 0) {
            this.smileySize = (int)((float)smileySize * scaleFactor);
        } else {
            this.smileySize = 17;
        }
    }


}
