/*
 * Holds mutable flags with value equality. Two snapshots with the same seven flags are equal and
 * hash alike, so one state can be compared with another or used as a map key.
 */
package unnamed;

/**
 * Audio state of the ongoing call for the in-call screen: microphone mute and the available and
 * selected outputs (speaker, earpiece, Bluetooth).
 */
public final class SipCallAudio {
    public boolean microphoneMuted;
    /** Whether the mute button may be used; the in-call controls read it with speakerphoneAvailable. */
    public boolean muteEnabled = true;
    public boolean speakerphoneAvailable;
    public boolean speakerphoneOn;
    public boolean earpieceAvailable;
    public boolean bluetoothAvailable;
    public boolean bluetoothOn;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SipCallAudio)) {
            return false;
        }
        SipCallAudio other = (SipCallAudio) o;
        return microphoneMuted == other.microphoneMuted
                && muteEnabled == other.muteEnabled
                && speakerphoneAvailable == other.speakerphoneAvailable
                && speakerphoneOn == other.speakerphoneOn
                && earpieceAvailable == other.earpieceAvailable
                && bluetoothAvailable == other.bluetoothAvailable
                && bluetoothOn == other.bluetoothOn;
    }

    @Override
    public int hashCode() {
        // The hash covers the same seven flags as equals, so a new field must be added to both to
        // keep them consistent.
        return java.util.Arrays.hashCode(new boolean[]{microphoneMuted, muteEnabled, speakerphoneAvailable, speakerphoneOn,
                earpieceAvailable, bluetoothAvailable, bluetoothOn});
    }
}
