/*
 * Records and plays one audio file and reports progress to a Handler while doing so. One
 * constructor checks an existing file's size against the configured limit, and the other picks a
 * new output path and prepares a microphone recorder. play, startRecording and stop* drive the
 * MediaPlayer and MediaRecorder through the integer states in PlayerState and RecorderState. Each
 * start launches an AudioTimerTask, which polls these fields every 100 ms and sends tick and
 * finish messages. The timer loop and releasePlayer lock on this controller, so the player is not
 * released in the middle of a poll.
 */
package unnamed;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;

public class AudioController {
    /**
     * Polling period of the timer loop; each recording tick also adds exactly this many
     * milliseconds to the elapsed time.
     */
    private final static int TICK_INTERVAL_MS = 100;
    public int playerState = PlayerState.STATE_IDLE;
    public int recorderState = RecorderState.STATE_IDLE;

    public String filePath = null;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private final Handler handler;
    /**
     * Position to resume from, in player milliseconds; the timer loop updates it while playing and
     * resets it to 0 on completion, so a later play resumes from the last polled position.
     */
    public int seekPosition = 0;
    private AudioTimerTask timerTask;

    public AudioController(final Handler handler, final String filePath2)
            throws MessageException, DeliveryException {
        this.handler = handler;

        // A length of 0 is treated as a missing file, and anything above the configured byte limit
        // is rejected before any state is set.
        final long fileSizeBytes = FileUtils.getLength(filePath2);
        if (fileSizeBytes == 0) {
            throw new MessageException("File not exists!");
        } else if (fileSizeBytes > AppConfig.getInstance().getAudioMaxBytes()) {
            throw new DeliveryException("File size " + fileSizeBytes + " too big. Only "
                    + AppConfig.getInstance().getAudioMaxBytes() + " Bytes are allowed!");
        }

        // An accepted existing file counts as a finished recording, so the recorder state is
        // STOPPED with no recorder object.
        recorderState = RecorderState.STATE_STOPPED;
        filePath = filePath2;
    }

    /**
     * With isRecording false nothing is prepared and filePath stays null until play is given a
     * path.
     */
    public AudioController(final Handler handler, final boolean isRecording) {
        this.handler = handler;
        if (isRecording) {
            createOutputFile();
            prepareRecorder();
        }
    }

    public final void deleteRecording() {
        FileUtils.deleteFile(this.filePath);
    }

    private void createOutputFile() {
        filePath = FileStorage.getInstance().getInternalAudioPath("m4a");
    }

    /**
     * Opens a temporary player only to read the duration and releases it whether prepare succeeded
     * or not; returns 0 for a blank path or any failure.
     */
    public static int probeDuration(final String path) {
        int durationMs = 0;

        if (ValueChecks.hasText(path)) {
            MediaPlayer mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                durationMs = mediaPlayer.getDuration();
            } catch (Exception e) {
                Logger.logErrorDetailed(AudioController.class, e, "Player prepare() failed");
                durationMs = 0;
            }

            mediaPlayer.release();
        }

        return durationMs;
    }

    private String getFilePath() {
        return filePath;
    }

    private void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Uses the live player when one exists; otherwise it probes the file, which costs a full
     * prepare on a temporary player.
     */
    public final int getPlayerDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return AudioController.probeDuration(filePath);
    }

    /**
     * Stops playback and recording and releases the player and recorder.
     */
    public final void stop() {
        // The timer is flagged first, so its loop stops at its next check instead of polling
        // objects that are about to be released.
        if (timerTask != null && !timerTask.isCancelled()) {
            cancelTimer();
        }

        releaseRecorder();
        releasePlayer();
    }

    /**
     * Mono AAC in an MPEG-4 container at 44100 Hz, written to filePath; the state becomes PREPARED
     * only if prepare succeeds, so startRecording still runs but its start call will throw and be
     * caught.
     */
    private void prepareRecorder() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(44100);
        recorder.setOutputFile(this.filePath);

        try {
            recorder.prepare();
            recorderState = RecorderState.STATE_PREPARED;
        } catch (Exception e) {
            Logger.logErrorDetailed(this, e, "Recorder prepare() failed");
        }
    }

    /**
     * Returns the duration in ms, or 0 on failure; a fresh player is created each call, any
     * previous one is released first, and the state is not set to prepared if prepare throws.
     */
    public final int preparePlayer() {
        // releasePlayer also stops playback and cancels the timer before the native player is
        // released.
        if (player != null) {
            releasePlayer();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.prepare();
            playerState = PlayerState.STATE_PREPARED;

            return player.getDuration();
        } catch (Exception e) {
            Logger.logErrorDetailed(this, e, "Player prepare() failed");
        }

        return 0;
    }

    public final void play(final String filePath2) {
        // A blank argument keeps the current filePath, so play(null) replays the same file.
        if (ValueChecks.hasText(filePath2)) {
            this.filePath = filePath2;
        }

        preparePlayer();
        if (player != null) {
            try {
                // If prepare failed, the player object still exists but the state is not PREPARED,
                // so nothing starts.
                if (playerState == PlayerState.STATE_PREPARED) {
                    player.start();
                    playerState = PlayerState.STATE_PLAYING;

                    // The seek happens after start because seekTo only seeks while the state is
                    // PLAYING; before that it would just store the position again.
                    if (seekPosition != 0) {
                        seekTo(seekPosition);
                        seekPosition = 0;
                    }

                    startTimer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * While the player exists but is not PLAYING, the position is kept for the next play; with no
     * player at all the request is dropped.
     */
    public final void seekTo(final int recordPosition) {
        if (player != null) {
            try {
                if (playerState == PlayerState.STATE_PLAYING) {
                    player.seekTo(recordPosition);
                } else {
                    this.seekPosition = recordPosition;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void stopPlayback(final int state) {
        if (player != null) {
            try {
                // The caller chooses the resulting state; it is set before stop so it holds even
                // if stop throws.
                playerState = state;
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (timerTask != null && !timerTask.cancelled) {
                cancelTimer();
            }
        }
    }

    public final void startRecording() {
        if (recorder != null) {
            try {
                recorder.start();
                // State and timer change only after start succeeds; if start throws, the recorder
                // stays in its previous state and no timer runs.
                recorderState = RecorderState.STATE_RECORDING;
                startTimer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void stopRecording(final boolean sendProgress) {
        if (recorder != null) {
            try {
                recorder.stop();
                recorderState = RecorderState.STATE_STOPPED;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (timerTask != null && !timerTask.cancelled) {
                // The timer loop calls this with false after hitting the length limit; that loop
                // has already cleared looping and ends by itself.
                if (sendProgress) {
                    cancelTimer();
                }
            }
        }
    }

    /**
     * Synchronized on the controller, the lock the timer loop takes for each poll, so the player
     * cannot be nulled between its state check and its isPlaying call.
     */
    private synchronized void releasePlayer() {
        stopPlayback(PlayerState.STATE_COMPLETED);

        if (player != null) {
            player.release();
        }

        player = null;
        playerState = PlayerState.STATE_RELEASED;
    }

    private void releaseRecorder() {
        // A recorder is stopped only while recording, because MediaRecorder.stop throws if
        // recording was never started.
        if (recorderState == RecorderState.STATE_RECORDING) {
            stopRecording(true);
        }

        if (recorder != null) {
            recorder.release();
        }
        recorder = null;
        recorderState = RecorderState.STATE_RELEASED;
    }

    /**
     * Reset the state of the media recorder and player.
     */
    public final void reset() {
        // Order matters: the old file is deleted while filePath still names it, and only then does
        // createOutputFile replace the path for the new recorder.
        cancelTimer();
        releaseRecorder();

        playerState = PlayerState.STATE_IDLE;
        recorderState = RecorderState.STATE_IDLE;

        deleteRecording();
        createOutputFile();
        prepareRecorder();

        resetSeekPosition();
    }

    private void resetSeekPosition() {
        seekPosition = 0;
    }

    private int getSeekPosition() {
        return seekPosition;
    }

    private void startTimer() {
        // Each start creates a fresh task bound to the controller's handler; doInBackground runs
        // the polling loop.
        timerTask = new AudioTimerTask(handler);
        AsyncTaskExecutor.executeOnThreadPool(timerTask, new Void[0]);
    }

    private void cancelTimer() {
        if (timerTask != null) {
            // The flag is volatile and is checked at the start of each tick, so the loop ends
            // within about one tick after this call.
            timerTask.cancelled = true;
        }
        timerTask = null;
    }

    final class AudioTimerTask extends EventAsyncTask<Void, Integer, Boolean> {
        private final Handler handler;
        public volatile boolean cancelled;
        /**
         * The loop runs while either looping or playingNow is true; both start true, so the first
         * pass always reaches the state checks.
         */
        private boolean looping;
        private boolean playingNow;
        /**
         * Recording time counted in whole ticks, for example 100, 200, 300 ms after three ticks.
         */
        private int elapsedMs;

        @Override
        protected final Boolean doInBackground(final Void... voids) {
            return runTimerLoop();
        }

        @Override
        public final void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            if (handler != null) {
                // arg1 carries the total duration in player milliseconds, taken from the live
                // player or probed from the file.
                handler.sendMessage(handler.obtainMessage(UiEvent.AUDIO_TIMER_FINISH.ordinal(),
                        getPlayerDuration(), 0));
            }
        }

        @Override
        protected final void onProgressUpdate(final Integer... values) {
            if (handler != null) {
                // arg1 is the current position and arg2 the total, both from the same
                // publishProgress call.
                handler.sendMessage(handler.obtainMessage(UiEvent.AUDIO_TIMER_TICK.ordinal(),
                        values[0], values[1]));
            }
        }

        AudioTimerTask(final Handler handler) {
            looping = true;
            playingNow = true;
            elapsedMs = 0;

            this.handler = handler;
            this.cancelled = false;
        }

        // Polls the player and recorder every tick and publishes progress until both are done or the task is cancelled.
        private Boolean runTimerLoop() {
            while (playingNow || looping) {
                synchronized (AudioController.this) {
                if (cancelled) {
                    break;
                }

                if (playerState == PlayerState.STATE_PLAYING) {
                    // While playing, only playingNow keeps the loop going, so the loop ends on the
                    // tick after playback stops.
                    looping = false;

                    if (!player.isPlaying()) {
                        seekPosition = 0;

                        int duration = 0;
                        duration = player.getDuration();
                        playerState = PlayerState.STATE_COMPLETED;
                        playingNow = false;

                        // The duration is sent as both position and total so the receiver shows
                        // full progress at completion.
                        publishProgress(duration, duration);
                    } else {
                        playingNow = true;
                        seekPosition = player.getCurrentPosition();
                        publishProgress(seekPosition, player.getDuration());
                    }
                } else if (recorderState == RecorderState.STATE_RECORDING) {
                    playingNow = false;
                    elapsedMs += TICK_INTERVAL_MS;
                    // For example, with a limit of 3000 ms, ticks publish 100 through 2900, and
                    // the 30th tick publishes 3000/3000 and stops the recorder.
                    if (elapsedMs >= AppConfig.getInstance().getAudioMaxDurationMs()) {
                        looping = false;
                        publishProgress(AppConfig.getInstance().getAudioMaxDurationMs(),
                                AppConfig.getInstance().getAudioMaxDurationMs());
                        stopRecording(false);
                    } else {
                        looping = true;
                        publishProgress(elapsedMs, AppConfig.getInstance().getAudioMaxDurationMs());
                    }
                } else {
                    // Neither playing nor recording, so both flags are cleared and the loop exits
                    // after this tick's sleep.
                    looping = false;
                    playingNow = false;
                }
                }

                try {
                    // The sleep is outside the synchronized block, so release calls can take the
                    // lock between ticks.
                    Thread.sleep(TICK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    playingNow = false;
                    looping = false;
                    e.printStackTrace();
                }
            }

            return true;
        }

        private void sendFinish(Boolean result) {
            super.onPostExecute(result);

            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(UiEvent.AUDIO_TIMER_FINISH.ordinal(),
                        getPlayerDuration(), 0));
            }
        }

        private void sendTick(Integer... values) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(UiEvent.AUDIO_TIMER_TICK.ordinal(),
                        values[0], values[1]));
            }
        }
    }

    /**
     * Plain int codes instead of an enum; they overlap with RecorderState (3 is COMPLETED here but
     * STOPPED there), so a value only means something with its field.
     */
    public static final class PlayerState
    {
        public final static int STATE_IDLE = 1;
        public final static int STATE_PREPARED = 2;
        public final static int STATE_COMPLETED = 3;
        public final static int STATE_PLAYING = 4;
        public final static int STATE_STOPPED = 5;
        public final static int STATE_RELEASED = 6;
        private static final int[] VALUES = new int[]{
                STATE_IDLE, STATE_PREPARED, STATE_COMPLETED, STATE_PLAYING, STATE_STOPPED,
                STATE_RELEASED
        };

        /**
         * Returns a clone so callers cannot change the shared table.
         */
        private static int[] copyValues()
        {
            return VALUES.clone();
        }

        private PlayerState(final String s, final int n)
        {
        }
    }

    public static final class RecorderState
    {
        public final static int STATE_IDLE = 1;
        public final static int STATE_PREPARED = 2;
        public final static int STATE_STOPPED = 3;
        public final static int STATE_RECORDING = 4;
        public final static int STATE_RELEASED = 5;
        public final static int STATE_ERROR = 6;
        private static final int[] VALUES = new int[]{
                STATE_IDLE, STATE_PREPARED, STATE_STOPPED, STATE_RECORDING, STATE_RELEASED,
                STATE_ERROR
        };

        private static int[] copyValues()
        {
            return VALUES.clone();
        }

        private RecorderState(final String s, final int n)
        {
        }
    }
}
