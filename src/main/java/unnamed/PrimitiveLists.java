/*
 * Boxes primitive arrays into new mutable ArrayLists, with one overload per primitive type and the
 * element order kept. Only the int overload can be called from outside.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class PrimitiveLists {

    /**
     * An empty array gives an empty list; a null array throws NullPointerException from the
     * for-each loop.
     */
    public static List<Integer> toList(int[] set) {
        List<Integer> returnList = new ArrayList<>();
        for (int i : set) {
            returnList.add(i);
        }
        return returnList;
    }

    /**
     * The overloads below follow the same element-by-element pattern for the other primitive
     * types.
     */
    private static List<Long> toList(long[] set) {
        List<Long> returnList = new ArrayList<>();
        for (long i : set) {
            returnList.add(i);
        }
        return returnList;
    }

    private static List<Float> toList(float[] set) {
        List<Float> returnList = new ArrayList<>();
        for (float i : set) {
            returnList.add(i);
        }
        return returnList;
    }

    private static List<Double> toList(double[] set) {
        List<Double> returnList = new ArrayList<>();
        for (double i : set) {
            returnList.add(i);
        }
        return returnList;
    }

    private static List<Byte> toList(byte[] set) {
        List<Byte> returnList = new ArrayList<>();
        for (byte i : set) {
            returnList.add(i);
        }
        return returnList;
    }

    private static List<Short> toList(short[] set) {
        List<Short> returnList = new ArrayList<>();
        for (short i : set) {
            returnList.add(i);
        }
        return returnList;
    }

    private static List<Character> toList(char[] set) {
        List<Character> returnList = new ArrayList<>();
        for (char i : set) {
            returnList.add(i);
        }
        return returnList;
    }

    private static List<Boolean> toList(boolean[] set) {
        List<Boolean> returnList = new ArrayList<>();
        for (boolean i : set) {
            returnList.add(i);
        }
        return returnList;
    }

}
