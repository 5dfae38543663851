/*
 * Two raw Comparator implementations: one orders HostedRoom objects by name, the other orders
 * strings longest first. Both cast their arguments, so an element of another type throws
 * ClassCastException.
 */
package unnamed;

import java.util.Comparator;

import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * Various comparators.
 *
 */
public final class Comparators {

    /**
     * Compares two room names.
     *
     */
    public static final class RoomNameComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {

            // Rooms that are null, or whose name ValueChecks.isEmptyText reports as empty, all
            // compare equal to each other.
            if ((o1 == null || ValueChecks.isEmptyText(((HostedRoom)o1).getName()))
                    && (o2 == null || ValueChecks.isEmptyText(((HostedRoom)o2).getName()))){

                return 0;
            }
            // Only the first room is unnamed here, so unnamed rooms sort before named ones: (null,
            // "Lobby") gives -1.
            if ((o1 == null || ValueChecks.isEmptyText(((HostedRoom) o1).getName()))) {
                return -1;
            }
            if ((o2 == null || ValueChecks.isEmptyText(((HostedRoom)o2).getName()))){
                return 1;
            }

            final HostedRoom user1 = (HostedRoom) o1;
            final HostedRoom user2 = (HostedRoom) o2;

            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            return user1.getName().compareTo(user2.getName());
        }
    }

    /**
     * Compares strings – length, longer first
     *
     */
    public static final class LengthComparator implements Comparator {

        @Override
        public int compare(Object s1, Object s2) {

            String string1 = (String) s1;
            String string2 = (String) s2;

            // Reversed order puts longer strings first: ("abc", "ab") returns -1. Equal lengths
            // return 0 whatever the content.
            if (string1.length() < string2.length()) {
                return 1;
            } else if (string1.length() > string2.length()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

}
