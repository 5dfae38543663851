/*
 * Maps a name to a fixed ARGB avatar colour. A non-negative hash of the name picks one of the 15
 * palette rows, and the requested shade picks a column, so the same name and shade always give the
 * same colour.
 */
package unnamed;

/**
 * Picks an avatar colour for a name: the name's hash chooses a hue from the Material palette, the
 * shade (200, 500 or 800) how light it is. The same name always gets the same colour.
 */
public final class ColorGenerator {

    // Material hues: red, pink, purple, deep purple, indigo, blue, light blue, cyan, teal, green,
    // light green, orange, deep orange, brown, blue grey. Columns: shade 200, 500, 800.
    private static final int[][] PALETTE = {
            {0xFFEF9A9A, 0xFFF44336, 0xFFC62828},
            {0xFFF48FB1, 0xFFE91E63, 0xFFAD1457},
            {0xFFCE93D8, 0xFF9C27B0, 0xFF6A1B9A},
            {0xFFB39DDB, 0xFF673AB7, 0xFF4527A0},
            {0xFF9FA8DA, 0xFF3F51B5, 0xFF283593},
            {0xFF90CAF9, 0xFF2196F3, 0xFF1565C0},
            {0xFF81D4FA, 0xFF03A9F4, 0xFF0277BD},
            {0xFF80DEEA, 0xFF00BCD4, 0xFF00838F},
            {0xFF80CBC4, 0xFF009688, 0xFF00695C},
            {0xFFA5D6A7, 0xFF4CAF50, 0xFF2E7D32},
            {0xFFC5E1A5, 0xFF8BC34A, 0xFF558B2F},
            {0xFFFFCC80, 0xFFFF9800, 0xFFEF6C00},
            {0xFFFFAB91, 0xFFFF5722, 0xFFD84315},
            {0xFFBCAAA4, 0xFF795548, 0xFF4E342E},
            {0xFFB0BEC5, 0xFF607D8B, 0xFF37474F},
    };

    private ColorGenerator() {
    }

    public static int generateColor(String name, int shade) {
        // Masking off the sign bit keeps the remainder in 0 to 14 even for negative hash codes.
        // For example, a hash of -1 becomes 2147483647, which gives row 7. A null name always
        // takes the first row.
        int hue = name == null ? 0 : (name.hashCode() & 0x7FFFFFFF) % PALETTE.length;
        int column;
        // Shades are clamped to three columns. Anything up to 200 is column 0, 800 and above is
        // column 2, and everything between is column 1, so 400 gives the 500 column.
        if (shade <= 200) {
            column = 0;
        } else if (shade >= 800) {
            column = 2;
        } else {
            column = 1;
        }
        return PALETTE[hue][column];
    }
}
