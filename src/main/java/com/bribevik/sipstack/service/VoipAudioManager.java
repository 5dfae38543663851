/*
 * Keeps the audio state of calls for the SIP stack's service. The ringer plays a tone or vibrates
 * until media connects or another stop request arrives. On a call's first media, the current mode,
 * speaker and mute state are saved, the communication mode is set and the user's routing choices
 * are applied. Routing requests made before media are only recorded and are applied at that point.
 * restoreAudioMode puts back the saved state and resets the choices. The routing methods
 * synchronize on this object, and Ringer synchronizes on itself.
 */
package com.bribevik.sipstack.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import unnamed.AppSettings;
import unnamed.Logger;

/**
 * In-call audio of the SIP stack: ringtone and vibration for incoming calls, the communication
 * audio mode while a call has media, speaker, Bluetooth SCO, microphone mute and stream volumes.
 * The audio mode in place before the call is restored when the last call ends.
 */
public class VoipAudioManager {
    /**
     * Starts at once, vibrates for 1000 ms and pauses for 1000 ms. vibrate() repeats from index 1,
     * so the on/off cycle runs until cancel() is called.
     */
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    public final VoipService service;
    public final AudioManager systemAudioManager;
    /**
     * The same object as systemAudioManager; both names refer to one system service.
     */
    public final AudioManager audioManager;
    public final Ringer ringer;
    public final BluetoothWrapper bluetoothWrapper;

    /**
     * True from the first media connection until restoreAudioMode. It decides whether routing is
     * applied at once or kept for later.
     */
    public boolean callActive;
    /**
     * bluetoothOn, speakerphoneOn and microphoneMuted hold the routing wanted for the call;
     * applyPendingRouting pushes them to the system.
     */
    public boolean bluetoothOn;
    public boolean speakerphoneOn;
    public boolean microphoneMuted;
    public boolean speakerOn;
    public boolean autoConnectBluetooth;
    public boolean autoConnectSpeaker;
    /**
     * Set when a routing change arrives outside a call, and cleared each time the routing is
     * applied.
     */
    public boolean routingPending;

    /**
     * Null while no call has been set up; filled on first media and cleared on restore.
     */
    private Integer savedMode;
    private Boolean savedSpeaker;
    private Boolean savedMicMute;

    public VoipAudioManager(VoipService service) {
        this.service = service;
        this.systemAudioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        this.audioManager = systemAudioManager;
        this.ringer = new Ringer(service, systemAudioManager);
        this.bluetoothWrapper = new BluetoothWrapper(systemAudioManager);
    }

    /**
     * Must run before a call's media connects, because onMediaConnected reads these settings and
     * the Bluetooth availability found here.
     */
    public void start() {
        autoConnectBluetooth = AppSettings.getInstance().isAutoConnectBluetooth();
        autoConnectSpeaker = AppSettings.getInstance().isAutoConnectSpeaker();
        bluetoothWrapper.refresh();
    }

    public void destroy() {
        ringer.stop();
        // Stops ringing first, then puts back the pre-call audio state if a call was active.
        restoreAudioMode();
    }

    // --- ringing ---

    public void startRingtone() {
        ringer.ring(true);
    }

    public void startVibration() {
        ringer.ring(false);
    }

    public void stopRingtone() {
        ringer.stop();
    }

    public void stopRinging() {
        ringer.stop();
    }

    /** A GSM call rings: the SIP ringer is silenced. */
    public void silenceRinger() {
        ringer.stop();
    }

    public void onPhoneRinging() {
        ringer.stop();
    }

    // --- call media ---

    /** First media of a call: switches to the communication mode and applies the routing asked for. */
    public synchronized void onMediaConnected() {
        ringer.stop();
        // Only the first media of a call saves the state. Later calls of this method leave the
        // saved pre-call state intact and just re-apply the routing.
        if (!callActive) {
            savedMode = systemAudioManager.getMode();
            savedSpeaker = systemAudioManager.isSpeakerphoneOn();
            savedMicMute = systemAudioManager.isMicrophoneMute();
            systemAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            callActive = true;
            // Settings can only turn the speaker or Bluetooth on here; choices the user made
            // before media stay as they were.
            if (autoConnectSpeaker) {
                speakerphoneOn = true;
            }
            // Bluetooth is switched on only if start() found an enabled adapter with SCO
            // available.
            if (autoConnectBluetooth && bluetoothWrapper.available) {
                bluetoothOn = true;
            }
        }
        applyPendingRouting();
    }

    public synchronized void onCallDisconnected() {
        ringer.stop();
    }

    public synchronized void applyPendingRouting() {
        // Applies all three settings every time, whether or not a change was pending.
        routingPending = false;
        systemAudioManager.setSpeakerphoneOn(speakerphoneOn);
        bluetoothWrapper.setBluetoothOn(bluetoothOn);
        systemAudioManager.setMicrophoneMute(microphoneMuted);
    }

    /** Puts back the mode, speaker and microphone state found before the first call. */
    public synchronized void restoreAudioMode() {
        // Without an active call nothing has been saved, so nothing is changed.
        if (!callActive) {
            return;
        }
        // SCO is ended before the speaker, microphone and mode are put back.
        bluetoothWrapper.setBluetoothOn(false);
        if (savedSpeaker != null) {
            systemAudioManager.setSpeakerphoneOn(savedSpeaker);
        }
        if (savedMicMute != null) {
            systemAudioManager.setMicrophoneMute(savedMicMute);
        }
        if (savedMode != null) {
            systemAudioManager.setMode(savedMode);
        }
        savedMode = null;
        savedSpeaker = null;
        savedMicMute = null;
        callActive = false;
        // The choices are reset so the next call starts on the earpiece, unmuted and without
        // Bluetooth, unless the settings turn speaker or Bluetooth on again.
        microphoneMuted = false;
        speakerphoneOn = false;
        bluetoothOn = false;
    }

    // --- routing asked by the user ---

    public synchronized void setAudioMuted(boolean muted) {
        microphoneMuted = muted;
        // Applied at once, even outside a call; onMediaConnected applies the same flag again.
        systemAudioManager.setMicrophoneMute(muted);
    }

    public synchronized void setSpeakerOn(boolean on) {
        // speakerOn only records the request; the routing itself goes through setUserSpeaker.
        speakerOn = on;
        setUserSpeaker(on);
    }

    public synchronized void setUserSpeaker(boolean on) {
        speakerphoneOn = on;
        // Speaker and Bluetooth exclude each other: turning the speaker on drops Bluetooth, while
        // turning it off leaves Bluetooth as it was.
        if (on) {
            bluetoothOn = false;
        }
        route();
    }

    public synchronized void setUserBluetooth(boolean on) {
        // A Bluetooth request is ignored when refresh() found no usable SCO route.
        bluetoothOn = on && bluetoothWrapper.available;
        if (bluetoothOn) {
            speakerphoneOn = false;
        }
        route();
    }

    /** true routes to the loudspeaker, false to the earpiece. */
    public synchronized void setAudioOutput(boolean toSpeaker) {
        setUserSpeaker(toSpeaker);
    }

    /** Routing is applied at once during a call, else kept until its media connects. */
    private void route() {
        if (callActive) {
            applyPendingRouting();
        } else {
            routingPending = true;
        }
    }

    // --- volume ---

    public void adjustStreamVolume(int stream, int direction) {
        systemAudioManager.adjustStreamVolume(stream, direction, AudioManager.FLAG_SHOW_UI);
        // The ringer re-checks the ring volume, so turning the ring stream down to zero stops a
        // playing tone.
        if (stream == AudioManager.STREAM_RING) {
            ringer.updateVolume();
        }
    }

    /**
     * Sets a stream's volume in percent of its maximum; -9999 takes the level saved in the settings.
     */
    public void applyVolume(int stream, int percent) {
        int level = percent;
        // The saved setting is taken as a fraction of 1, multiplied by 100 and truncated to an
        // int.
        if (level == -9999) {
            level = (int) (AppSettings.getInstance().getSndStreamLevel() * 100);
        }
        // Levels outside 0..100 change nothing.
        if (level < 0 || level > 100) {
            return;
        }
        int max = systemAudioManager.getStreamMaxVolume(stream);
        // Example: a stream maximum of 7 at 50 percent gives 7*50/100 = 3.5, which rounds to 4.
        // Flags 0 means no volume UI is shown.
        systemAudioManager.setStreamVolume(stream, Math.round(max * level / 100f), 0);
    }

    /** Ringtone or vibration of an incoming call. */
    public static final class Ringer {
        private final Context context;
        private final AudioManager audioManager;
        private Ringtone ringtone;
        private Vibrator vibrator;
        private boolean ringing;

        Ringer(Context context, AudioManager audioManager) {
            this.context = context;
            this.audioManager = audioManager;
        }

        synchronized void ring(boolean withTone) {
            // Any earlier tone or vibration is stopped first, so repeated rings never overlap.
            stop();
            ringing = true;
            int ringerMode = audioManager.getRingerMode();
            // A tone is played only in normal ringer mode and only when a default ringtone exists.
            if (withTone && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
                if (uri != null) {
                    ringtone = RingtoneManager.getRingtone(context, uri);
                    if (ringtone != null) {
                        ringtone.setStreamType(AudioManager.STREAM_RING);
                        ringtone.play();
                    }
                }
            }
            // Vibration runs in normal and vibrate modes, but only when no tone is playing: in
            // vibrate mode, for ring(false), or when the ringtone could not be loaded. Silent mode
            // gives neither tone nor vibration.
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && (!withTone || ringtone == null)) {
                    vibrator.vibrate(VIBRATE_PATTERN, 1);
                }
            }
            Logger.logDebug(this, "Ringing, tone: %b", ringtone != null);
        }

        public synchronized boolean isRinging() {
            // Stays true after updateVolume silences the tone; only stop() clears it.
            return ringing;
        }

        /** The ring stream's volume was changed: a muted ring stream silences the tone. */
        public synchronized void updateVolume() {
            // Only stops the tone; the ringtone object and the vibration are kept until stop()
            // runs.
            if (ringtone != null && audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) {
                ringtone.stop();
            }
        }

        synchronized void stop() {
            // Each part is released and set to null, so stop() can be called any number of times.
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
            ringing = false;
        }
    }

    /** Bluetooth SCO headset route. */
    public static final class BluetoothWrapper {
        private final AudioManager audioManager;
        public boolean available;

        BluetoothWrapper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        void refresh() {
            BluetoothAdapter adapter = null;
            try {
                // A runtime exception from the adapter lookup counts as having no adapter.
                adapter = BluetoothAdapter.getDefaultAdapter();
            } catch (RuntimeException e) {
                Logger.logWarn(this, "No Bluetooth adapter: %s", e.getMessage());
            }
            // Needs an enabled adapter and SCO usable outside a call. The value changes only when
            // refresh() runs.
            available = adapter != null && adapter.isEnabled() && audioManager.isBluetoothScoAvailableOffCall();
        }

        public boolean isBluetoothOn() {
            return audioManager.isBluetoothScoOn();
        }

        @SuppressWarnings("deprecation")
        public void setBluetoothOn(boolean on) {
            if (on && available) {
                // The SCO link is started before it is marked on.
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            } else if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        }
    }
}
