package unnamed;

/**
 * Selection callback from the list fragments (call log, messages) to their hosting activity.
 */
public interface RecordingCallback {
    /**
     * The selection was cleared.
     */
    void onSelectionCleared();

    /**
     * A first item was selected (long press).
     */
    void onItemSelected(int position);

    /**
     * Another item was selected while one was selected.
     */
    void onSelectionChanged(int position);
}
