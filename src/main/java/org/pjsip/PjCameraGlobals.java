/*
 * Keeps one process-wide holder for an Android camera, its preview target and the native frame
 * sink, and drives the legacy Camera preview lifecycle for the native layer. Setters supply the
 * camera id, param, user data and a SurfaceView (or, when none is given, a SurfaceTexture) before
 * startCamera runs. startCamera opens the device, points the preview at the holder or texture,
 * applies size, format and frame rate, and registers this object as the preview callback, so each
 * frame goes to PjCamera.PushFrame with userData. isRunning guards start and stop, and
 * clearRequested postpones clear until stopCamera has run. switchCamera stops the camera, swaps
 * the id, restarts, and falls back to the old id if the restart fails.
 */
package org.pjsip;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.CameraCapabilities;
import unnamed.Logger;

/**
 * Singleton access point to the Camera related objects shared between the
 * native PJSIP layer and the Java layer.
 */
public class PjCameraGlobals implements Camera.PreviewCallback, SurfaceHolder.Callback {


    //*********************************************************************************
    // Singleton implementation
    //*********************************************************************************

    // INIT BEFORE CAMERA START
    private Camera camera = null;
    /**
     * Set by setSurfaceView; when non-null, its holder becomes the preview display and isInit
     * reports true.
     */
    private SurfaceView surfaceView = null;
    /**
     * Used in place of surfaceTexture by startCamera whenever it is non-null; this object is
     * registered as its callback while the camera runs.
     */
    private SurfaceHolder surfaceHolder = null;
    /**
     * Created only when setSurfaceView is given null, and used as the preview target when there is
     * no holder.
     */
    private SurfaceTexture surfaceTexture = null;
    /**
     * Id passed to Camera.open and to the orientation lookup; it defaults to 0 and clear resets it
     * to 0.
     */
    private int cameraId = 0;
    /**
     * Supplies the preview width, height, format and frame rate; startCamera returns -30 while it
     * is null.
     */
    private PjCamera.Param param = null;

    // START CAMERA
    private long userData;

    /**
     * Becomes true once startCamera wins its compareAndSet, and returns to false on stop or a
     * failed start; it gates frame pushing and makes repeated start calls return 0 without
     * reopening the device.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set when clear is called while the camera runs; stopCamera checks it after stopping and then
     * performs the postponed clear.
     */
    private final AtomicBoolean clearRequested = new AtomicBoolean(false);

    //*********************************************************************************
    // Constructors singleton
    //*********************************************************************************

    private PjCameraGlobals() { /* Hidden */ }
    /**
     * clear also sets this back to null, so the next getInstance builds a fresh object with
     * default fields.
     */
    private static PjCameraGlobals instance;

    /**
     * Checks for null both outside and inside the class lock, so callers racing on first use end
     * up sharing one instance.
     */
    public static PjCameraGlobals getInstance() {
        if (instance == null) {
            synchronized (PjCameraGlobals.class) {
                if (instance == null) {
                    instance = new PjCameraGlobals();
                }
            }
        }
        return instance;
    }

    //*********************************************************************************
    // Public Methods
    //*********************************************************************************

    public void clear() {
        // Clearing now would drop the camera reference without releasing the device, so the
        // request is only recorded and stopCamera replays it later.
        if (isRunning.get()) {
            Logger.logWarn(this, "Can't clear while Camera still opened, will clear once Camera is stopped!");
            clearRequested.set(true);
            return;
        }

        camera = null;
        cameraId = 0;
        userData = 0;
        param = null;
        surfaceView = null;
        surfaceHolder = null;
        surfaceTexture = null;
        isRunning.set(false);
        clearRequested.set(false);
        // Detaching the singleton leaves anyone holding the old reference with a cleared object,
        // while getInstance creates a new one.
        instance = null;

        Logger.logInfo(this, "--- PjCameraGlobals CLEARED ---");
    }

    /**
     * Returns 0 on success or when already running. Returns -10 if Camera.open throws, -20 if
     * setting the preview display or texture throws IOException, and -30 if param is null or
     * setParameters rejects it. Each failure releases any opened device and resets isRunning, so a
     * later call can retry.
     */
    public int startCamera() {
        // Only the caller that flips false to true goes on; for example, a second call while
        // running skips everything and returns 0.
        if (isRunning.compareAndSet(false, true)) {
            // PHASE 1 - OPEN CAMERA DEVICE
            Logger.logInfo(this, "Starting Camera...");
            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                Logger.logError(this, "Starting Camera FAILURE!");
                Logger.logDebug(this, e.getMessage());
                isRunning.set(false);
                return -10;
            }

            // PHASE 2 - SET PREVIEW DISPLAY OR PREVIEW TEXTURE
            try {
                // A SurfaceView holder takes priority over the texture; adding the callback lets
                // later surface creation and destruction re-attach or detach the preview.
                if (surfaceHolder != null) {
                    camera.setPreviewDisplay(surfaceHolder);
                    surfaceHolder.addCallback(this);
                } else {
                    camera.setPreviewTexture(surfaceTexture);
                }
            } catch (IOException e) {
                Logger.logError(this, "Starting Camera FAILURE!");
                Logger.logDebug(this, e.getMessage());
                camera.release();
                camera = null;
                isRunning.set(false);
                return -20;
            }

            // PHASE 3 - PARAM SET ATTEMPTS
            // Param
            if (param == null) {
                Logger.logError(this, "Starting Camera FAILURE because Param is NULL!");
                camera.release();
                camera = null;
                isRunning.set(false);
                return -30;
            }
            // Parameters are read from the opened device and then modified, so any setting not
            // touched here keeps the device's value.
            Camera.Parameters params = camera.getParameters();
            // param must be set before starting, otherwise starting fails with -30.
            params.setPreviewSize(param.width, param.height);
            params.setPreviewFormat(param.format);
            // Android takes these bounds scaled by 1000; passing param.fps1000 as both minimum and
            // maximum requests a fixed rate, for example 30000 for 30 fps.
            params.setPreviewFpsRange(param.fps1000, param.fps1000);

            // Attempt to set parameters
            try {
                // The device throws RuntimeException for a combination it rejects; this is
                // reported as -30, the same code as a missing param.
                camera.setParameters(params);
            } catch (RuntimeException e) {
                Logger.logError(this, "Starting Camera FAILURE!");
                Logger.logDebugThrowable(this, e);
                camera.release();
                camera = null;
                isRunning.set(false);
                return -30;
            }

            // SDK callback
            camera.setPreviewCallback(this);

            // Preview
            camera.startPreview();
            // The preview callback is registered before startPreview, so the first frame already
            // reaches onPreviewFrame.
            Logger.logInfo(this, "Starting Camera SUCCESS!");
        }
        return 0;
    }

    /**
     * Tears down in order: detach the holder callback, clear the preview callback so no more
     * frames arrive, stop the preview, then release the device. Does nothing when not running.
     */
    public void stopCamera() {
        if (isRunning.get()) {
            Logger.logInfo(this, "Stopping Camera...");

            // If no Camera reference - logs an error
            if (camera == null) {
                Logger.logError(this, "Stopping Camera FAILURE because already Camera is NULL!");
                return;
            }

            // Any exception during teardown is only logged, and the method still marks the camera
            // as stopped afterwards.
            try {
                if (surfaceHolder != null) {
                    surfaceHolder.removeCallback(this);
                }
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            } catch (Exception e) {
                Logger.logError(this, "Stopping Camera FAILURE!");
                Logger.logDebugThrowable(this, e);
            }

            // Mark as stopped
            isRunning.set(false);
            Logger.logInfo(this, "Stopping Camera SUCCESS!");

            // Always check if there's a clear request after a camera stops
            if (clearRequested.get()) {
                // isRunning is already false at this point, so clear passes its own running check
                // instead of postponing again.
                Logger.logInfo(this, "Clearing Camera now because it was requested previously!");
                clear();
            }
        }
    }

    /**
     * Switch to a different Camera Id. If the Camera fails to start with the new
     * Camera Id, it tries to re-start with the previous Camera Id.
     * @param newCameraId the Camera Id to switch to
     * @return 0 on success, otherwise the error code of starting the new Camera
     */
    public int switchCamera(int newCameraId) {
        // When the camera is not running, only cameraId changes, the method returns 0, and the
        // next startCamera uses the new id.
        Logger.logInfo(this, "Switching Camera...");

        // Backup original Camera Id
        // In case the switching part fail, we want to revert to the original Camera Id
        int prevCameraId = cameraId;
        // Read before stopCamera resets isRunning, so it records whether a restart is owed.
        boolean isAlreadyRunning = isRunning.get();

        // Stop running Camera
        if (isAlreadyRunning) {
            stopCamera();
        }

        // Switch Camera Id to new
        cameraId = newCameraId;

        // Restart Camera with any new settings
        if (isAlreadyRunning) {
            // Example: switching from 0 to 1 when opening 1 fails gives ret -10. cameraId goes
            // back to 0, a restart on 0 is tried, and -10 is returned whatever that revert
            // produces.
            int ret = startCamera();
            if (ret != 0) {
                // Report that Switching Camera has failed
                Logger.logError(this, "Switching Camera FAILURE! Attempting to revert to original Camera...");

                // Revert to previous valid Camera Id
                cameraId = prevCameraId;

                // Attempt to start again original Camera
                if (startCamera() == 0) {
                    Logger.logError(this, "Reverting to original Camera SUCCESS!");
                } else {
                    Logger.logError(this, "Reverting to original Camera FAILURE!");
                }
                return ret;
            } else {
                Logger.logInfo(this, "Switching Camera SUCCESS");
            }
        }
        return 0;
    }

    /**
     * Called by the camera for each preview frame; the flag check drops frames delivered while the
     * object is not marked running.
     */
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        if (isRunning.get()) {
            // Hands the whole buffer, its length and the stored userData to the native side.
            PjCamera.PushFrame(bytes, bytes.length, userData);
        }
    }

    //*********************************************************************************
    // Surface Callbacks (Listener)
    //*********************************************************************************

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Attaches the new surface to an already open camera and reapplies the display
        // orientation; with no open camera, nothing happens.
        try {
            if (camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
                updateCameraPreviewOrientation();
            }
        } catch (IOException exception) {
            Logger.logErrorDetailed(this, exception, "Failed to set preview surface!");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) { /* Empty */ }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        try {
            // Detaches the preview from the surface being destroyed; a RuntimeException from the
            // camera is logged only as a warning.
            if (camera != null) camera.setPreviewDisplay(null);
        } catch (IOException exception) {
            Logger.logErrorDetailed(this, exception, "Failed to clear preview surface!");
        } catch (RuntimeException exception) {
            Logger.logWarnDetailed(this, exception, "Clear preview surface useless");
        }
    }

    //*********************************************************************************
    // Internal Methods
    //*********************************************************************************

    public void updateCameraPreviewOrientation() {
        // Needs a SurfaceView for its Context and an open camera; if either is missing, it logs
        // and returns.
        if (surfaceView == null) {
            Logger.logError(this, "SurfaceView is null, cannot update camera display orientation");
            return;
        }

        if (camera == null) {
            Logger.logError(this, "Camera is null, cannot update camera display orientation");
            return;
        }

        int cameraDeviceRotation = CameraCapabilities.getInstance().getDisplayOrientation(surfaceView.getContext(), cameraId);
        // A result of -1 is skipped, which leaves the camera's current display orientation in
        // place.
        if (cameraDeviceRotation != -1) {
            try {
                camera.setDisplayOrientation(cameraDeviceRotation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    /**
     * Reports initialized only once a SurfaceView has been supplied; setups that use only the
     * texture report false.
     */
    public boolean isInit() {
        return surfaceView != null;
    }

    //*********************************************************************************
    // Getters and Setters
    //*********************************************************************************

    // INIT BEFORE CAMERA START
    public void setCamera(Camera camera) { this.camera = camera; }
    public Camera getCamera() { return camera; }
    public void setCameraId(int cameraId) { this.cameraId = cameraId; }
    public int getCameraId() { return cameraId; }

    // START CAMERA
    public void setUserData(long userData) { this.userData = userData; }
    public long getUserData() { return userData; }
    public void setParam(PjCamera.Param param) { this.param = param; }
    public PjCamera.Param getParam() { return param; }

    // SURFACE
    public void setSurfaceView(SurfaceView surfaceView) {
        Logger.logInfo(this, "setSurfaceView");
        // A non-null view stores both the view and its holder and leaves any earlier texture as it
        // is. Null clears both and creates a SurfaceTexture once, reusing it on later null calls.
        if (surfaceView != null) {
            this.surfaceView = surfaceView;
            this.surfaceHolder = surfaceView.getHolder();
        } else {
            this.surfaceHolder = null;
            this.surfaceView = null;
            if (surfaceTexture == null) {
                surfaceTexture = new SurfaceTexture(10);
            }
        }
    }
    public SurfaceView getSurfaceView() { return surfaceView; }
    public SurfaceHolder getSurfaceHolder() { return surfaceHolder; }
    public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }
}
