package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A snapshot of one call's state that can cross process boundaries as a Parcel. writeToParcel and
 * readFromParcel must list the same fields in the same order and with the same types, or every
 * later field reads shifted.
 */
public final class CallData implements Parcelable {

    /**
     * Parcelable requires this public static CREATOR field so the platform can rebuild instances
     * and arrays.
     */
    public static final Creator<CallData> CREATOR = new Creator<CallData>() {

        private CallData fromParcel(Parcel in) {
            return new CallData(in);
        }

        private CallData[] createArray(int size) {
            return new CallData[size];
        }

        public final CallData[] newArray(int size) {
            return createArray(size);
        }

        public final CallData createFromParcel(Parcel in) {
            return fromParcel(in);
        }
    };

    /**
     * Sentinel for "not known yet", used as the default for callId and state.
     */
    public static final int UNSET = -1;

    /** Index in account list. */

    public int accountIndex = -1;

    /** Call identification number. */
    public int callId = UNSET;
    private int getCallId() {
        return callId;
    }
    private void setCallId(int value) { callId = value; }

    /** Call state. */
    public int state = UNSET;
    private int getCallState() {
        return state;
    }
    private void setCallState(int value) { state = value; }

    /** Media state. */
    public int mediaState = 0;
    private int getMediaState() {
        return mediaState;
    }
    private void setMediaState(int value) { mediaState = value; }

    /** URI of the remote party. */
    public String address;
    /** Getter style for address */
    private String getUri() {
        return address;
    }
    /** Setter style for address, also extracts its parts */
    public void setUri(String value) {
        address = value;
        // Assigning the address field directly skips this step, which refreshes sipAddress, host,
        // displayName and scheme. Those parts then keep their old values.
        CallerId id = SipAddressParser.parse(address);
        sipAddress = id.userName;
        host = id.host;
        displayName = id.displayName;
        scheme = id.scheme;
    }

    public String sipAddress;
    /** Extracted 'sipAddress' name get from address. */
    private String getUserName() {
        return sipAddress;
    }

    private String displayName;
    /** Extracted 'displayName' name get from address. */
    private String getDisplayName() {
        return displayName;
    }

    private String host;
    /** Extracted 'domainName' name get from address. */
    private String getHost() {
        return host;
    }

    private String scheme;
    private String getScheme() {
        return scheme;
    }

    public boolean registered;
    private boolean isRegistered() {
        return registered;
    }
    private void markRegistered() {
        registered = true;
    }

    public long duration = 0;
    private long getDuration() {
        return duration;
    }
    private void setDuration(long value) { duration = value; }

    public int lastChange = 0;
    private int getLastChange() {
    	return lastChange;
    }
    private void setLastChange(int value) { lastChange = value; }

    /**
     * Calling (1) to confirmed (5); a disconnected call (6) is no longer in progress.
     */
    public boolean isInProgress() {
        return state == 2
                || state == 3
                || state == 1
                || state == 5
                || state == 4;
    }
    public boolean isDisconnected() {
        return state == 6;
    }

    /** Calling to confirmed (pjsip invite states 1..5). */
    public boolean isActive() {
        return isInProgress();
    }

    public boolean isInactive() {
        return !isActive();
    }

    public boolean isEstablished() {
        return state == 5;
    }

    /** Media status 2: this side put the call on hold. */
    public boolean isLocalHold() {
        return mediaState == 2;
    }

    /** Media status 3: the remote side put the call on hold. */
    public boolean isRemoteHold() {
        return mediaState == 3;
    }

    public boolean isHeld() {
        return isLocalHold() || isRemoteHold();
    }

    /** Video runs in some direction (videoDirection is a pjmedia_dir value). */
    public boolean isVideoActive() {
        return videoDirection != 0;
    }

    /** The call has a video stream (set from the stack's video stream index). */
    public boolean hasVideo() {
        return localVideoStarted;
    }
    /**
     * The same states as isInProgress except confirmed (5).
     */
    private boolean isActiveState() {
        return state == 1
                || state == 2
                || state == 3
                || state == 4;
    }
    /**
     * No state counted here is in the in-progress set, so isIdle and isInProgress are never both
     * true.
     */
    public boolean isIdle() {
        return state == 6
                || state == UNSET
                || state == 0;
    }
    /**
     * False whenever registered is false, whatever the call state.
     */
    public boolean isOnline() {
        return registered && isActiveState();
    }

    public int confSlot = -1;
    private int getConfSlot() {
        return confSlot;
    }
    private void setConfSlot(int value) { confSlot = value; }

    public boolean secureMedia = false;
    private boolean hasSecureMedia() {
        return secureMedia;
    }
    private void setSecureMedia(boolean value) { secureMedia = value; }

    public String secureMediaInfo = "";
    private String getSecureMediaInfo() {
        return secureMediaInfo;
    }
    private void setSecureMediaInfo(String value) {
        secureMediaInfo = value;
    }


    public boolean isIncoming() {
        return incoming;
    }
    /**
     * An incoming call not answered yet: invite state incoming (2) or early (3).
     */
    public boolean isRinging() {
        return incoming && (state == 2 || state == 3);
    }
    public boolean isPending() {
        return isIncoming() && isRinging();
    }


    public int lastStatusCode = 0;
    private int getTransferStatus() {
        return lastStatusCode;
    }
    private void setTransferStatus(int value) { lastStatusCode = value; }

    public String remoteUri = "";
    private String getRemoteUri() {
        return remoteUri;
    }
    private void setRemoteUri(String value) { remoteUri = value; }

    // pjmedia_dir of the running video stream: 0 none, 1 sending, 2 receiving, 3 both
    public int videoDirection = 0;
    private int getRole() {
        return videoDirection;
    }
    private void setRole(int value) {
        videoDirection = value;
    }

    /**
     * Only exact values 1 and 3 count as video. A value like 5 has the video bit set but is not
     * treated as video.
     */
    public boolean isVideoEnabled() {
        return videoDirection == 1 || videoDirection == 3;
    }
    public boolean remoteVideoOffered = false;
    private boolean hasVideoFlag() {
        return remoteVideoOffered;
    }
    private void setVideo(boolean value) { remoteVideoOffered = value; }

    public boolean localVideoStarted = false;
    private boolean isSecure() {
        return localVideoStarted;
    }
    private void setSecure(boolean value) {
        localVideoStarted = value;
    }

    public boolean outgoing = false;
    private boolean isOutgoing() {
        return outgoing;
    }
    private void setOutgoing(boolean value) { outgoing = value; }

    /**
     * Like isVideoEnabled, this matches exact values 2 and 3 rather than testing the bit.
     */
    private boolean hasAudioRole() {
        return videoDirection == 2 || videoDirection == 3;
    }
    public boolean hasMedia(){
        return hasAudioRole() || isVideoEnabled();
    }

    public int videoStreamCount = 0;
    private int getVideoWidth() {
        return videoStreamCount;
    }
    private void setVideoWidth(int value) { videoStreamCount = value; }

    public int audioStreamCount = 0;
    private int getAudioStreamCount() {
        return audioStreamCount;
    }
    private void setAudioStreamCount(int value) { audioStreamCount = value; }

    /** Wall-clock time (ms) the call was first confirmed, 0 before. */
    public long startedAt = 0;
    /** SystemClock.elapsedRealtime() at the first confirm: the base of the call timer. */
    public long baseTime = 0;
    /** The remote party called (this side is the UAS). */
    public boolean incoming = false;
    /** Reason phrase of the last SIP status. */
    public String lastStatusText = "";
    /** ZRTP short authentication string to compare with the remote party. */
    public String sasString = "";

    public boolean accepted = false;
    public boolean connected = false;
    public boolean verified = false;
    public boolean encrypted = false;
    public String description = "";
    private int pendingAction = 0;
    public int lastReasonCode = 0;

    private void setAccepted(boolean value) { accepted = value; }
    private void setConnected(boolean value) { connected = value; }
    /** Video is connected: flagged, or running as the stack reports it (as CallControls reads it). */
    public boolean isConnected() {
        return connected || isVideoActive();
    }
    private boolean isAccepted() {
        return accepted;
    }
    private String getDescription() {
        return description;
    }
    private void setDescription(String value) { description = value; }
    private boolean isEncrypted() {
        return verified;
    }
    private void setEncrypted(boolean value) { verified = value; }
    private boolean hasRemoteVideo() {
        return encrypted;
    }
    private void setRemoteVideo(boolean value) { encrypted = value; }
    private int getLastReasonCode() {
        return lastReasonCode;
    }
    private void setLastReasonCode(int value) { lastReasonCode = value; }
    private int getPendingAction() {
        return pendingAction;
    }
    private void setPendingAction(int value) { pendingAction = value; }

    /**
     * Fields keep their declared defaults, so callId and state start as UNSET.
     */
    public CallData() {}

    /**
     * Booleans travel as ints, and any value other than 1 reads as false. Adding a field means
     * adding it at the same position in writeToParcel.
     */
    private void readFromParcel(Parcel in) {
        accountIndex = in.readInt();
        callId = in.readInt();
        state = in.readInt();
        mediaState = in.readInt();
        address = in.readString();
        sipAddress = in.readString();
        displayName = in.readString();
        scheme = in.readString();
        host = in.readString();
        registered = in.readInt() == 1;
        
        confSlot = in.readInt();
        lastStatusCode = in.readInt();
        secureMediaInfo = in.readString();
        description = in.readString();
        duration = in.readLong();
        secureMedia = in.readInt() == 1;
        remoteUri = in.readString();
        videoDirection = in.readInt();
        accepted = in.readInt() == 1;
        connected = in.readInt() == 1;

        encrypted = in.readInt() == 1;
        verified = in.readInt() == 1;
        pendingAction = in.readInt();
        lastReasonCode = in.readInt();
        remoteVideoOffered = in.readInt() == 1;
        localVideoStarted = in.readInt() == 1;
        outgoing = in.readInt() == 1;
        videoStreamCount = in.readInt();
        audioStreamCount = in.readInt();
        startedAt = in.readLong();
        lastChange = in.readInt();
        baseTime = in.readLong();
        incoming = in.readInt() == 1;
        lastStatusText = in.readString();
        sasString = in.readString();
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    private CallData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Copies through a Parcel so the copy always matches what writeToParcel and readFromParcel
     * carry. The position must be rewound to 0 before reading back what was just written.
     */
    public CallData(CallData c) {
        Parcel in = Parcel.obtain();
        c.writeToParcel(in, 0);
        in.setDataPosition(0);
        readFromParcel(in);
        in.recycle();
    }

    /**
     * Any value outside 1 to 3, including 0 and negatives, maps to the NONE name.
     */
    public static String directionName(int direction) {

        switch (direction) {

            case 1:
                return "PJMEDIA_DIR_ENCODING";

            case 2:
                return "PJMEDIA_DIR_DECODING";

            case 3:
                return "PJMEDIA_DIR_ENCODING_DECODING";

            default:
                return "PJMEDIA_DIR_NONE";
        }
    }

    /**
     * The order here is the wire format that readFromParcel expects.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(accountIndex);
        dest.writeInt(callId);
        dest.writeInt(state);
        dest.writeInt(mediaState);
        dest.writeString(address);
        dest.writeString(sipAddress);
        dest.writeString(displayName);
        dest.writeString(scheme);
        dest.writeString(host);
        dest.writeInt(registered ? 1 : 0);
        
        dest.writeInt(confSlot);
        dest.writeInt(lastStatusCode);
        dest.writeString(secureMediaInfo);
        dest.writeString(description);
        dest.writeLong(duration);
	    dest.writeInt(secureMedia ? 1 : 0);
        dest.writeString(remoteUri);
        dest.writeInt(videoDirection);
        dest.writeInt(accepted ? 1 : 0);
        dest.writeInt(connected ? 1 : 0);

        dest.writeInt(encrypted ? 1 : 0);
        dest.writeInt(verified ? 1 : 0);
        dest.writeInt(pendingAction);
        dest.writeInt(lastReasonCode);
        dest.writeInt(remoteVideoOffered ? 1 : 0);
        dest.writeInt(localVideoStarted ? 1 : 0);
        dest.writeInt(outgoing ? 1 : 0);
        dest.writeInt(videoStreamCount);
        dest.writeInt(audioStreamCount);
        dest.writeLong(startedAt);
        dest.writeInt(lastChange);
        dest.writeLong(baseTime);
        dest.writeInt(incoming ? 1 : 0);
        dest.writeString(lastStatusText);
        dest.writeString(sasString);
    }

    /** Calls are equal when their call ids match. */

    @Override
    public boolean equals(Object o) {

        // Identity is the call id alone. Two instances that both still have UNSET ids compare
        // equal.
        if (o == this)
            return true;
        if (!(o instanceof CallData))
            return false;

        CallData that = (CallData) o;
        return that.callId == this.callId;
    }

    @Override
    public int hashCode() {
        return callId;
    }
}
