/*
 * Rebuilds a WakeLockEvent from a parcel. The loop reads each tagged field into a local by id:
 * timestamps, names, the wake-lock and event types, the calling-package list, device state, power
 * level, timeout and a timeout flag. The constructor call then reorders these into its own
 * parameter order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.stats.WakeLockEvent;

import java.util.ArrayList;

public final class WakeLockEventCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new WakeLockEvent[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Every local starts at zero, false or null, and that is what the event receives for any
        // id the parcel lacks.
        String hostPackage = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        float powerLevel = 0.0f;
        boolean isTimeout = false;
        String eventKey = null;
        String secondaryName = null;
        ArrayList<String> callingPackages = null;
        String wakeLockName = null;
        int deviceState = 0;
        String codePackage = null;
        int eventType = 0;
        long timeout = 0;
        long elapsedRealtime = 0;
        int wakeLockType = 0;
        long timeMillis = 0;
        int version = 0;
        // Loops until the end offset from the object header. Fields may appear in any order, and a
        // repeated id keeps the last value read.
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // Ids 3, 7 and 9 have no case, so, like any other unrecognised id, they are skipped
            // through the default branch.
            switch (0xffff & readInt) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    timeMillis = SafeParcelReader.readLong(parcel, readInt);
                    break;
                case 4:
                    wakeLockName = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 5:
                    wakeLockType = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 6:
                    // Reads the whole string list in one call. A missing id 6 leaves it null.
                    callingPackages = SafeParcelReader.createStringList(parcel, readInt);
                    break;
                case 8:
                    elapsedRealtime = SafeParcelReader.readLong(parcel, readInt);
                    break;
                case 10:
                    secondaryName = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 11:
                    eventType = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 12:
                    eventKey = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 13:
                    hostPackage = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 14:
                    deviceState = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 15:
                    // Power level is the only float field in the event.
                    powerLevel = SafeParcelReader.readFloat(parcel, readInt);
                    break;
                case 16:
                    timeout = SafeParcelReader.readLong(parcel, readInt);
                    break;
                case 17:
                    codePackage = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 18:
                    isTimeout = SafeParcelReader.readBoolean(parcel, readInt);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Argument order differs from id order. For example, eventType from id 11 goes third,
        // ahead of wakeLockName from id 4, so a new field must be placed at its constructor
        // position rather than its id position.
        return new WakeLockEvent(version, timeMillis, eventType, wakeLockName, wakeLockType, callingPackages, eventKey, elapsedRealtime, deviceState, secondaryName, hostPackage, powerLevel, timeout, codePackage, isTimeout);
    }
}
