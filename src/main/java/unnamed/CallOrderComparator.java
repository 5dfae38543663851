/*
 * Orders calls with isActive true ahead of inactive ones and ranks equal activity as 0, so a
 * stable sort keeps their order.
 */
package unnamed;

import java.util.Comparator;

public final class CallOrderComparator implements Comparator {
    final CallControls object;

    public CallOrderComparator(CallControls controls) {
        object = controls;
    }

    private static int compareByConnection(CallData first, CallData second) {
        if (first.isActive() == second.isActive()) {
            return 0;
        }
        if (second.isActive()) {
            return 1;
        }
        return -1;
    }

    /**
     * Casts both to CallData: active first against inactive second gives -1, the reverse gives 1.
     */
    @Override
    public final int compare(Object o1, Object o2) {
        CallData first = (CallData) o1;
        CallData second = (CallData) o2;
        if (first.isActive() == second.isActive()) {
            return 0;
        }
        if (second.isActive()) {
            return 1;
        }
        return -1;
    }
}
