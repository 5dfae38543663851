/*
 * Plays a short notification sound on each PlayAudio event and stops the service on a STOP
 * ServiceEvent. A FIRST event plays the bundled outgoing sound, and a SECOND event plays the sound
 * whose URI comes from the app configuration. Both stop any sound still playing, reset the single
 * shared player and prepare it. Playback then runs through the listener callbacks: onPrepared
 * seeks to the start, onSeekComplete starts it, and onCompletion stops or resets it. A failure
 * along the way replaces the player with a fresh one.
 */
package com.bribevik.sip.service;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.bribevik.sip.event.PlayAudio;
import com.bribevik.utils.events.ServiceEvent;

import java.io.IOException;

import net.vtr.softphone.R;

import unnamed.AccountManager2;
import unnamed.AppConfig;
import unnamed.CoreService;
import unnamed.EventBroadcaster;

public class AudioService extends CoreService implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);

        EventBroadcaster.registerIfNeeded(this);
        AccountManager2.getInstance().addListener(this);
    }

    @Override
    public final void unregisterListeners() {
        EventBroadcaster.unregisterIfNeeded(this);
        releasePlayer();
        AccountManager2.getInstance().removeListener(this);
    }

    public void onEventMainThread(ServiceEvent event) {
        switch (event.action) {
            case STOP:
                stopSelf();
                break;
        }
    }

    public void onEventMainThread(PlayAudio event) {
        try {
            switch (event.audioType) {
                case PlayAudio.AudioType.SECOND:
                    stopPlayback();

                    Uri soundUri = Uri.parse(AppConfig.getInstance().getStringById(R.string.default_notification_sound));
                    // setDataSource requires the idle state, and reset returns the player to it
                    // from whatever state the previous sound left.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(getApplicationContext(), soundUri);
                    mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build());
                    // prepare blocks until the source is ready; starting is left to onPrepared and
                    // onSeekComplete.
                    mediaPlayer.prepare();
                    break;
                case PlayAudio.AudioType.FIRST:
                    stopPlayback();
                    mediaPlayer.reset();
                    AssetFileDescriptor descriptor;
                    descriptor = getResources().openRawResourceFd(R.raw.outgoing);
                    // Only the outgoing entry's byte range within the resource file is passed,
                    // using its start offset and declared length.
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getDeclaredLength());
                    // The descriptor can be closed once setDataSource has returned, since the
                    // player keeps its own reference to the file.
                    descriptor.close();
                    mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build());
                    mediaPlayer.prepare();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetPlayer();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        try {
            // Seeking to 0 makes every play start from the beginning; the start itself waits for
            // onSeekComplete.
            player.seekTo(0);
        } catch (Exception e) {
            e.printStackTrace();
            resetPlayer();
        }
    }

    @Override
    public void onSeekComplete(final MediaPlayer player) {
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            resetPlayer();
        }
    }

    @Override
    public void onCompletion(final MediaPlayer player) {
        // If the player still reports playing, it is stopped 500 ms later on a Handler bound to
        // the current thread's looper and is not reset here. Otherwise it is reset at once, so the
        // next event gets a fresh player.
        if (player != null && player.isPlaying()) {
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            player.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            resetPlayer();
        } else {
            resetPlayer();
        }
    }

    private void resetPlayer() {
        // The old player is released first. The new one needs the three listeners attached again
        // because they belong to each MediaPlayer instance.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    private void stopPlayback() {
        try {
            // Stops only a sound that is playing. Failures are logged and ignored, so a new sound
            // can still be prepared.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareOutgoingSound() throws IOException {
        mediaPlayer.reset();
        AssetFileDescriptor afd;
        afd = getResources().openRawResourceFd(R.raw.outgoing);
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
        afd.close();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build());
    }

    private void setSoundUri(Uri uri) throws IOException {
        mediaPlayer.reset();
        mediaPlayer.setDataSource(getApplicationContext(), uri);
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build());
    }
}
