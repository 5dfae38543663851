package unnamed;

/**
 * Callback interface for communication between recording invokers / implementors.
 */
public interface RecordingCallback {
    /**
     * Signals that recording has begun.
     */
    void onRecordingStart();

    /**
     * Reports recording or playback progress.
     */
    void onProgressChanged(int time);

    /**
     * The position is given in milliseconds.
     */
    void onSeek(int millis);
}
