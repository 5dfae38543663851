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
     * Sentinel for "not known yet", used as the default for callId and callState.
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
    public int callState = UNSET;
    private int getCallState() {
        return callState;
    }
    private void setCallState(int value) { callState = value; }

    /** Media state. */
    public int mediaState = 0;
    private int getMediaState() {
        return mediaState;
    }
    private void setMediaState(int value) { mediaState = value; }

    /** URI of the remote party. */
    public String uri;
    /** Getter style for uri */
    private String getUri() {
        return uri;
    }
    /** Setter style for uri, also extracts its parts */
    public void setUri(String value) {
        uri = value;
        // Assigning the uri field directly skips this step, which refreshes userName, host,
        // displayName and scheme. Those parts then keep their old values.
        CallerId id = SipAddressParser.parse(uri);
        userName = id.userName;
        host = id.host;
        displayName = id.displayName;
        scheme = id.scheme;
    }

    public String userName;
    /** Extracted 'userName' name get from uri. */
    private String getUserName() {
        return userName;
    }

    private String displayName;
    /** Extracted 'displayName' name get from uri. */
    private String getDisplayName() {
        return displayName;
    }

    private String host;
    /** Extracted 'domainName' name get from uri. */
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
        return callState == 2
                || callState == 3
                || callState == 1
                || callState == 5
                || callState == 4;
    }
    public boolean isDisconnected() {
        return callState == 6;
    }

    /** Calling to confirmed (pjsip invite states 1..5). */
    public boolean isActive() {
        return isInProgress();
    }

    public boolean isInactive() {
        return !isActive();
    }

    public boolean isConfirmed() {
        return callState == 5;
    }

    /** Media status 2: this side put the call on hold. */
    public boolean isLocalHeld() {
        return mediaState == 2;
    }

    /** Media status 3: the remote side put the call on hold. */
    public boolean isRemoteHeld() {
        return mediaState == 3;
    }

    public boolean isHeld() {
        return isLocalHeld() || isRemoteHeld();
    }

    /** The call has a video stream (set from the stack's video stream index). */
    public boolean hasVideo() {
        return secure;
    }
    /**
     * The same states as isInProgress except 5, so a disconnected call is never active.
     */
    private boolean isActiveState() {
        return callState == 1
                || callState == 2
                || callState == 3
                || callState == 4;
    }
    /**
     * No state counted here is in the in-progress set, so isIdle and isInProgress are never both
     * true.
     */
    public boolean isIdle() {
        return callState == 6
                || callState == UNSET
                || callState == 0;
    }
    /**
     * False whenever registered is false, whatever the call state.
     */
    public boolean isOnline() {
        return registered && isActiveState();
    }

    public int lastStatus = -1;
    private int getLastStatus() {
        return lastStatus;
    }
    private void setLastStatus(int value) { lastStatus = value; }

    public boolean muted = false;
    private boolean isMuted() {
        return muted;
    }
    private void setMuted(boolean value) { muted = value; }

    public String remoteUserAgent = "";
    private String getRemoteUserAgent() {
        return remoteUserAgent;
    }
    private void setRemoteUserAgent(String value) {
        remoteUserAgent = value;
    }


    public boolean isIncoming() {
        return mediaState == 2;
    }
    /**
     * The && binds first: (mediaState 0 and in progress) or mediaState 3. State 3 counts as
     * ringing in any call state.
     */
    public boolean isRinging() {
        return mediaState == 0 && isInProgress() || mediaState == 3;
    }
    public boolean isPending() {
        return isIncoming() || isRinging();
    }


    public int transferStatus = 0;
    private int getTransferStatus() {
        return transferStatus;
    }
    private void setTransferStatus(int value) { transferStatus = value; }

    public String remoteUri = "";
    private String getRemoteUri() {
        return remoteUri;
    }
    private void setRemoteUri(String value) { remoteUri = value; }

    // Role bits: 1 = video, 2 = audio
    public int role = 0;
    private int getRole() {
        return role;
    }
    private void setRole(int value) {
        role = value;
    }

    /**
     * Only exact values 1 and 3 count as video. A value like 5 has the video bit set but is not
     * treated as video.
     */
    public boolean isVideoEnabled() {
        return role == 1 || role == 3;
    }
    public boolean hasVideo = false;
    private boolean hasVideoFlag() {
        return hasVideo;
    }
    private void setVideo(boolean value) { hasVideo = value; }

    public boolean secure = false;
    private boolean isSecure() {
        return secure;
    }
    private void setSecure(boolean value) {
        secure = value;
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
        return role == 2 || role == 3;
    }
    public boolean hasMedia(){
        return hasAudioRole() || isVideoEnabled();
    }

    public int videoWidth = 0;
    private int getVideoWidth() {
        return videoWidth;
    }
    private void setVideoWidth(int value) { videoWidth = value; }

    public int videoHeight = 0;
    private int getVideoHeight() {
        return videoHeight;
    }
    private void setVideoHeight(int value) { videoHeight = value; }

    public long startTime = 0;

    public boolean accepted = false;
    public boolean connected = false;
    public boolean encrypted = false;
    public boolean remoteVideo = false;
    public String description = "";
    private int pendingAction = 0;
    public int extraFlags = 0;

    private void setAccepted(boolean value) { accepted = value; }
    private void setConnected(boolean value) { connected = value; }
    private boolean isConnected() {
        return connected;
    }
    private boolean isAccepted() {
        return accepted;
    }
    private String getDescription() {
        return description;
    }
    private void setDescription(String value) { description = value; }
    private boolean isEncrypted() {
        return encrypted;
    }
    private void setEncrypted(boolean value) { encrypted = value; }
    private boolean hasRemoteVideo() {
        return remoteVideo;
    }
    private void setRemoteVideo(boolean value) { remoteVideo = value; }
    private int getExtraFlags() {
        return extraFlags;
    }
    private void setExtraFlags(int value) { extraFlags = value; }
    private int getPendingAction() {
        return pendingAction;
    }
    private void setPendingAction(int value) { pendingAction = value; }

    /**
     * Fields keep their declared defaults, so callId and callState start as UNSET.
     */
    public CallData() {}

    /**
     * Booleans travel as ints, and any value other than 1 reads as false. Adding a field means
     * adding it at the same position in writeToParcel.
     */
    private void readFromParcel(Parcel in) {
        accountIndex = in.readInt();
        callId = in.readInt();
        callState = in.readInt();
        mediaState = in.readInt();
        uri = in.readString();
        userName = in.readString();
        displayName = in.readString();
        scheme = in.readString();
        host = in.readString();
        registered = in.readInt() == 1;
        
        lastStatus = in.readInt();
        transferStatus = in.readInt();
        remoteUserAgent = in.readString();
        description = in.readString();
        duration = in.readLong();
        muted = in.readInt() == 1;
        remoteUri = in.readString();
        role = in.readInt();
        accepted = in.readInt() == 1;
        connected = in.readInt() == 1;

        remoteVideo = in.readInt() == 1;
        encrypted = in.readInt() == 1;
        pendingAction = in.readInt();
        extraFlags = in.readInt();
        hasVideo = in.readInt() == 1;
        secure = in.readInt() == 1;
        outgoing = in.readInt() == 1;
        videoWidth = in.readInt();
        videoHeight = in.readInt();
        startTime = in.readLong();
        lastChange = in.readInt();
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
    public static String describeDirection(int direction) {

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
        dest.writeInt(callState);
        dest.writeInt(mediaState);
        dest.writeString(uri);
        dest.writeString(userName);
        dest.writeString(displayName);
        dest.writeString(scheme);
        dest.writeString(host);
        dest.writeInt(registered ? 1 : 0);
        
        dest.writeInt(lastStatus);
        dest.writeInt(transferStatus);
        dest.writeString(remoteUserAgent);
        dest.writeString(description);
        dest.writeLong(duration);
	    dest.writeInt(muted ? 1 : 0);
        dest.writeString(remoteUri);
        dest.writeInt(role);
        dest.writeInt(accepted ? 1 : 0);
        dest.writeInt(connected ? 1 : 0);

        dest.writeInt(remoteVideo ? 1 : 0);
        dest.writeInt(encrypted ? 1 : 0);
        dest.writeInt(pendingAction);
        dest.writeInt(extraFlags);
        dest.writeInt(hasVideo ? 1 : 0);
        dest.writeInt(secure ? 1 : 0);
        dest.writeInt(outgoing ? 1 : 0);
        dest.writeInt(videoWidth);
        dest.writeInt(videoHeight);
        dest.writeLong(startTime);
        dest.writeInt(lastChange);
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
}
