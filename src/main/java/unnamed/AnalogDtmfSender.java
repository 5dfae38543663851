/*
 * Plays a digit string as tones on the voice-call stream, one tone per digit. The ToneGenerator is
 * made on the first send and kept until stop() releases it. send and stop are synchronized on the
 * instance, so stop waits until a running send has played its digits.
 */
package unnamed;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays DTMF digits in-band (as tones on the voice stream) for a call, when neither RTP events
 * nor SIP INFO are used.
 */
public final class AnalogDtmfSender {
    /**
     * Each tone lasts this long, and send then sleeps twice as long. A 150 ms tone is therefore
     * followed by about 150 ms of silence before the next digit.
     */
    private static final int TONE_MS = 150;
    private final int callId;
    private ToneGenerator toneGenerator;

    public AnalogDtmfSender(int callId) {
        this.callId = callId;
    }

    /** 0 when every digit was played, -1 when a digit is not a DTMF key or no tone can be made. */
    public synchronized int send(String digits) {
        if (digits == null) {
            return -1;
        }
        try {
            if (toneGenerator == null) {
                // Volume 80 on ToneGenerator's 0 to 100 scale. The constructor throws a
                // RuntimeException when the audio system can't provide a generator, which is
                // caught below.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            }
        } catch (RuntimeException e) {
            Logger.logErrorDetailed(this, e, "No tone generator for call %d", callId);
            return -1;
        }
        for (char digit : digits.toCharArray()) {
            int tone = toneOf(digit);
            // An unknown character ends the send at once, and the digits before it have already
            // been played.
            if (tone < 0) {
                return -1;
            }
            toneGenerator.startTone(tone, TONE_MS);
            try {
                Thread.sleep(TONE_MS * 2L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the caller can still see the interruption.
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return 0;
    }

    public synchronized void stop() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private static int toneOf(char digit) {
        if (digit >= '0' && digit <= '9') {
            // TONE_DTMF_0 to TONE_DTMF_9 are consecutive constants, so '7' gives TONE_DTMF_0 + 7.
            return ToneGenerator.TONE_DTMF_0 + (digit - '0');
        }
        switch (digit) {
            case '*':
                return ToneGenerator.TONE_DTMF_S;
            case '#':
                return ToneGenerator.TONE_DTMF_P;
            // Only upper-case A to D are accepted; 'a' falls to default and gives -1.
            case 'A':
                return ToneGenerator.TONE_DTMF_A;
            case 'B':
                return ToneGenerator.TONE_DTMF_B;
            case 'C':
                return ToneGenerator.TONE_DTMF_C;
            case 'D':
                return ToneGenerator.TONE_DTMF_D;
            default:
                return -1;
        }
    }
}
