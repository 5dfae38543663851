/*
 * Records a video with CameraView and returns its absolute path to the host activity under
 * ARG_VIDEO_PATH with RESULT_OK, or finishes with RESULT_CANCELED and a toast. Two flags drive the
 * buttons. capturing switches the capture button between start and stop. recorded turns the
 * capture button into play and the camera-switch button into share. The camera listener tracks
 * whether the camera is open, which startCapture requires, and hands the finished file to
 * onVideoCaptured. The camera is opened in onResume, closed in onPause and destroyed in onDestroy.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.VideoCodec;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.size.SizeSelectors;
import com.bribevik.utils.events.ServiceEvent;

import java.io.File;

import net.vtr.softphone.R;

public class VideoCaptureFragment extends ActionBarFragment implements View.OnClickListener {
    /**
     * Result extra key holding the absolute path of the recorded file.
     */
    public static final String ARG_VIDEO_PATH = "video_path";

    private Activity activity;
    /**
     * Set only after a non-empty recording is delivered; playVideo and shareVideo refuse to run
     * while it is null.
     */
    private File videoFile;

    // Camera
    private CameraView cameraView;
    /**
     * Kept in step with the camera listener callbacks, where an error counts as closed.
     */
    private boolean cameraOpened;
    /**
     * True from startCapture until stopCapture; while it is set, switchCamera does nothing.
     */
    private boolean capturing;
    /**
     * Set by stopCapture and cleared nowhere, so after one recording the buttons only play, share
     * or cancel.
     */
    private boolean recorded;

    // Widgets
    private ImageButton captureButton;
    private ImageButton switchCameraButton;
    private ImageButton cancelButton;
    /**
     * Each animation plays on one button transition in startCapture or stopCapture.
     */
    private AnimatedVectorDrawableCompat recordToStopAnim;
    private AnimatedVectorDrawableCompat stopToPlayAnim;
    private AnimatedVectorDrawableCompat switchToCheckAnim;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Window window = activity.getWindow();
        // Turns on hardware acceleration for the whole activity window before the camera view is
        // inflated.
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        final View rootView = inflater.inflate(R.layout.activity_video_capture, container, false);

        // Logs errors only when AppReset.isSupported() returns true, and logs verbosely otherwise.
        CameraLogger.setLogLevel(AppReset.isSupported() ? CameraLogger.LEVEL_ERROR : CameraLogger.LEVEL_VERBOSE);

        cameraView = rootView.findViewById(R.id.camera);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {
                Logger.logInfo(VideoCaptureFragment.class, "Camera was successfully opened");
                cameraOpened = true;
            }

            @Override
            public void onCameraClosed() {
                Logger.logInfo(VideoCaptureFragment.class, "Camera was closed");
                cameraOpened = false;
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {
                Logger.logErrorDetailed(VideoCaptureFragment.class, exception, "Camera was closed with Exception");
                cameraOpened = false;
            }

            @Override
            public void onVideoTaken(@NonNull VideoResult video) {
                super.onVideoTaken(video);
                // If the user already stopped, capturing is false and the stopCapture call inside
                // only logs and returns. If recording ended on its own, for example at the maximum
                // duration, that call switches the buttons to the play and share state.
                onVideoCaptured(video.getFile());
            }
        });
        cameraView.setPlaySounds(true);
        cameraView.setFacing(Facing.BACK);
        cameraView.setFlash(Flash.AUTO);
        cameraView.setAudio(Audio.ON);
        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        cameraView.mapGesture(Gesture.LONG_TAP, GestureAction.NONE);
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        cameraView.mapGesture(Gesture.SCROLL_HORIZONTAL, GestureAction.EXPOSURE_CORRECTION);
        cameraView.mapGesture(Gesture.SCROLL_VERTICAL, GestureAction.NONE);
        // Picks the largest video size whose area is at most 640 × 480 = 307200 pixels.
        cameraView.setVideoSize(SizeSelectors.and(SizeSelectors.maxArea(640 * 480), SizeSelectors.biggest()));
        cameraView.setVideoCodec(VideoCodec.H_264);
        // The same limit is checked against the file's actual duration in onVideoCaptured.
        cameraView.setVideoMaxDuration(AppConfig.getInstance().getVideoMaxDurationMs());
        cameraView.setGrid(Grid.DRAW_3X3);
        cameraView.setMode(Mode.VIDEO);

        captureButton = rootView.findViewById(R.id.captureVideo);
        captureButton.setOnClickListener(this);

        switchCameraButton = rootView.findViewById(R.id.switchVideoCamera);
        switchCameraButton.setOnClickListener(this);

        cancelButton = rootView.findViewById(R.id.cancelVideoSharing);
        cancelButton.setOnClickListener(this);

        recordToStopAnim = AnimatedVectorDrawableCompat.create(activity, R.drawable.avd_anim_video_record_to_stop);
        stopToPlayAnim = AnimatedVectorDrawableCompat.create(activity, R.drawable.avd_anim_video_stop_to_play);
        switchToCheckAnim = AnimatedVectorDrawableCompat.create(activity, R.drawable.avd_anim_video_switch_to_check);

        return rootView;
    }

    private void onVideoCaptured(File video) {
        // A missing or empty file ends the screen as cancelled instead of offering playback.
        if (video == null || video.length() == 0) {
            Logger.logError(this, "Video returned after capture is null!");
            finishWithError("Error while trying to load video");
            return;
        }

        videoFile = video;
        stopCapture();

        // Warns when the file exceeds the configured byte limit by more than 2 * 1024 * 1024 =
        // 2097152 bytes; the recording is still kept.
        if (AppConfig.getInstance().getVideoMaxBytes() + 2 * 1024 * 1024L < video.length()) {
            showToast("Capture was stopped automatically because video file size is too long");
        }

        // Reads the real duration in milliseconds from the file metadata to tell the user whether
        // the duration limit ended the recording.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getAbsolutePath());
        final String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        final long duration = Long.parseLong(durationStr);
        if (duration >= AppConfig.getInstance().getVideoMaxDurationMs()) {
            showToast("Capture was stopped automatically because duration is too long");
        }
    }

    @Override
    public void onClick(View view) {
        // The capture button cycles start, stop, then play; the switch button switches camera
        // until a recording exists and shares afterwards.
        switch (view.getId()) {
            case R.id.captureVideo:
                if (capturing) {
                    stopCapture();
                } else {
                    if (recorded) {
                        playVideo();
                    } else {
                        startCapture();
                    }
                }
                break;

            case R.id.switchVideoCamera:
                if (recorded) {
                    shareVideo();
                } else {
                    switchCamera();
                }
                break;

            case R.id.cancelVideoSharing:
                Logger.logError(this, "User cancelled sharing video!");
                finishWithError("Cancelled sharing video");
                break;
        }
    }

    private void startCapture() {
        // Taps before onCameraOpened has fired are ignored with a log entry.
        if (!cameraOpened) {
            Logger.logError(this, "Capturing video failed because camera was not yet opened!");
            return;
        }
        if (capturing) {
            Logger.logError(this, "Capturing video failed because already capturing video!");
            return;
        }

        // Set before takeVideo so that a second tap goes to stopCapture instead of starting
        // another recording.
        capturing = true;

        // Animate capture button to square stop icon
        captureButton.setBackground(activity.getDrawable(R.drawable.background_video_capture_red_button));
        captureButton.setImageDrawable(recordToStopAnim);
        recordToStopAnim.start();

        // Records into a new mp4 file from FileStorage; the finished file comes back through
        // onVideoTaken.
        cameraView.takeVideo(FileStorage.getInstance().getVideoFile("mp4"));
    }

    private void stopCapture() {
        if (!capturing) {
            Logger.logError(this, "Stopping video failed because not capturing video right now!");
            return;
        }

        capturing = false;
        // recorded is set here, before the file arrives, so playVideo and shareVideo check
        // videoFile themselves.
        recorded = true;

        // Animate capture button to play icon
        captureButton.setBackground(activity.getDrawable(R.drawable.background_video_capture_blue_button));
        captureButton.setImageDrawable(stopToPlayAnim);
        stopToPlayAnim.start();

        // Animate switch camera button to done icon
        switchCameraButton.setBackground(activity.getDrawable(R.drawable.background_video_capture_green_button));
        switchCameraButton.setImageDrawable(switchToCheckAnim);
        switchToCheckAnim.start();

        // Show cancel button
        cancelButton.setVisibility(View.VISIBLE);

        // Stops recording after the buttons have switched; the camera then delivers the file
        // through onVideoTaken.
        cameraView.stopVideo();
    }

    private void playVideo() {
        if (videoFile == null) {
            Logger.logError(this, "Playing video failed because video is null!");
            finishWithError("Error while trying to load video");
            return;
        }

        // setDataAndType replaces the file Uri given to the constructor with the one from
        // FileUtils.getUri. The grant flags let the chosen player open that Uri.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(videoFile));
        intent.setDataAndType(FileUtils.getUri(activity, videoFile), "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // resolveActivity checks that some app can handle the intent, since startActivity would
        // otherwise throw ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            startActivity(intent);
            EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.DELAY_SERVICE_END).from(this));
        } else {
            Logger.logError(this, "Playing video failed because no video player app found");
            showToast("Playing video failed because no video player app found");
        }
    }

    private void shareVideo() {
        if (videoFile == null) {
            Logger.logError(this, "Sharing video failed because video is null!");
            finishWithError("Sharing video failed");
            return;
        }

        final String path = videoFile.getAbsolutePath();
        finishWithPath(path);
    }

    private void switchCamera() {
        // The facing is never changed while a recording is in progress.
        if (capturing) {
            return;
        }

        // Toggles between back and front; the second switch logs the facing the view reports after
        // the change.
        switch (cameraView.getFacing()) {
            case BACK:
                cameraView.setFacing(Facing.FRONT);
                break;
            case FRONT:
                cameraView.setFacing(Facing.BACK);
                break;
        }

        switch (cameraView.getFacing()) {
            case BACK:
                Logger.logError(this, "Switched to back camera!");
                break;
            case FRONT:
                Logger.logError(this, "Switched to front camera!");
                break;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void finishWithPath(String path) {
        final Intent intent = new Intent();
        intent.putExtra(ARG_VIDEO_PATH, path);
        // Hands the file path to the caller and closes the activity hosting this fragment.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @SuppressWarnings("SameParameterValue")
    private void finishWithError(String error) {
        // Passes the recorded file, or null if none was delivered, to FileUtils.deleteFile before
        // reporting RESULT_CANCELED.
        FileUtils.deleteFile(videoFile);
        showToast(error);
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    private void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening here and closing in onPause ties the camera to the visible lifecycle; the
        // onCameraOpened callback then sets cameraOpened.
        cameraView.open();
    }

    @Override
    public void onPause() {
        super.onPause();
        cameraView.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean valid = true;
        // valid stays true only if every result is PERMISSION_GRANTED; an empty result array also
        // leaves it true.
        for (int grantResult : grantResults) {
            valid = valid && grantResult == PackageManager.PERMISSION_GRANTED;
        }
        // Opens the camera once permissions are granted, if the open in onResume did not leave it
        // opened.
        if (valid && !cameraView.isOpened()) {
            cameraView.open();
        }
    }
}
