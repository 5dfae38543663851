/*
 * Finds out what the device's back and front cameras support and picks the video resolution, frame
 * rate and encoder level to use. A background CameraQueryTask fetches one PjCameraInfo per camera.
 * Its completion hands the list to CapabilityHandler, which stores the cameras in the shared
 * singleton, marks capabilities as queried, runs selectResolutionByNetwork and posts a CameraEvent
 * saying whether capabilities are ready. The resolution chooser reads a network-quality preference
 * and matches it against the resolutions and frame rates both cameras share. The width, height,
 * fps and openH264Level fields hold the current choice, and reset clears them along with the
 * singleton.
 */
package unnamed;

import static unnamed.ValueChecks.hasListItems;
import static unnamed.ValueChecks.hasText;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.bribevik.sipstack.events.CameraEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pjsip.PjCameraInfo;

public class CameraCapabilities {

    /**
     * Simple class to encapsulate Capability Retrieval
     */
    public static final class CameraQueryTask extends EventAsyncTask<Void, Void, ArrayList<PjCameraInfo>> {
        /**
         * Receives the outcome when the task completes; when it is null the result is simply
         * dropped.
         */
        private final Handler resultHandler;

        public CameraQueryTask(Handler handler) {
            super();
            this.resultHandler = handler;
        }

        @Override
        protected final ArrayList<PjCameraInfo> doInBackground(Void... params) {
            // queryCameras returns null if fetching either camera throws, so a list holding only
            // one camera is not produced by an exception.
            return queryCameras();
        }

        @Override
        public final void onPostExecute(ArrayList<PjCameraInfo> result) {
            super.onPostExecute(result);
            if (resultHandler != null) {
                // The message code is 1 for a list with items and 0 for null or empty, which are
                // the codes CapabilityHandler switches on. dispatchMessage runs handleMessage
                // straight away on this thread rather than queueing it.
                if (hasListItems(result)) {
                    Message msg = resultHandler.obtainMessage(1, result);
                    resultHandler.dispatchMessage(msg);
                } else {
                    Message msg = resultHandler.obtainMessage(0, result);
                    resultHandler.dispatchMessage(msg);
                }
            }
        }

        private static ArrayList<PjCameraInfo> queryCameras() {
            try {
                ArrayList<PjCameraInfo> supportedCaps = new ArrayList<PjCameraInfo>();
                // The back camera is added first so its index matches BACK_CAMERA (0) and the
                // front one matches FRONT_CAMERA (1), because CapabilityHandler reads the list by
                // those indices.
                supportedCaps.add(PjCameraInfo.GetCameraInfo(CameraCapabilities.BACK_CAMERA));
                supportedCaps.add(PjCameraInfo.GetCameraInfo(CameraCapabilities.FRONT_CAMERA));
                return supportedCaps;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Routes a result exactly as onPostExecute does, including the superclass completion call.
         */
        private void notifyResult(final ArrayList<PjCameraInfo> result) {
            super.onPostExecute(result);
            if (resultHandler != null) {
                if (hasListItems(result)) {
                    Message msg = resultHandler.obtainMessage(1, result);
                    resultHandler.dispatchMessage(msg);
                } else {
                    Message msg = resultHandler.obtainMessage(0, result);
                    resultHandler.dispatchMessage(msg);
                }
            }
        }
    }

    /**
     * Handler class that process the result of
     * the Task that queries Video Device Capabilities
     */
    static final class CapabilityHandler extends Handler {
        /**
         * Held weakly so a pending handler does not keep a discarded instance alive; messages that
         * arrive after the instance is collected are ignored.
         */
        final WeakReference<CameraCapabilities> owner;

        CapabilityHandler(CameraCapabilities owner) {
            this.owner = new WeakReference<CameraCapabilities>(owner);
        }

        @Override
        public final void handleMessage(Message msg) {
            final CameraCapabilities owner = this.owner.get();
            if (msg == null || owner == null)
                return;

            Logger.logVerbose(CameraCapabilities.class, "HANDLER MESSAGE RECEIVED: VIDEO_CAPABILITY=%b", msg.what == 1);

            // Set before a resolution is chosen because applyResolution only honours the network
            // preference once this flag is true and otherwise falls back to defaults.
            owner.capabilitiesQueried.set(true);
            switch (msg.what) {
                case 0: {
                    Logger.logError(CameraCapabilities.class, "Querying Video Capabilities failed!");
                    EventBus.getDefault().post(new CameraEvent(CameraEvent.Type.CAPABILITIES_FAILED).from(owner));
                    break;
                }
                case 1: {
                    ArrayList<PjCameraInfo> supportedCaps = (ArrayList<PjCameraInfo>) msg.obj;
                    if (hasListItems(supportedCaps)) {
                        // Index 0 is the back camera and index 1 the front, in the order
                        // queryCameras added them; a one-item list leaves frontCamera null.
                        owner.backCamera = supportedCaps.size() > 0 ? supportedCaps.get(CameraCapabilities.BACK_CAMERA) : null;
                        owner.frontCamera = supportedCaps.size() >= 2 ? supportedCaps.get(CameraCapabilities.FRONT_CAMERA) : null;
                        // Must run after the cameras are assigned above, since the choice is
                        // limited to the resolutions and frame rates they share.
                        owner.selectResolutionByNetwork();
                        // This block only logs. A failure inside it is printed and does not stop
                        // the ready event below.
                        try {
                            if (owner.frontCamera != null) {
                                Logger.logInfo(owner, "Front Camera Facing: %d", owner.frontCamera.facing);
                                Logger.logInfo(owner, "Front Camera Resolutions: %s", TextUtils.join(", ", owner.getResolutions(CameraCapabilities.FRONT_CAMERA)));
                                Logger.logInfo(owner, "Front Camera FPS: %s", TextUtils.join(", ", owner.getFpsList(CameraCapabilities.FRONT_CAMERA)));
                                Logger.logInfo(owner, "Front Camera Orientation: %d", owner.frontCamera.orient);
                            }
                            if (owner.backCamera != null) {
                                Logger.logInfo(owner, "Back Camera Facing: %d", owner.backCamera.facing);
                                Logger.logInfo(owner, "Back Camera Resolutions: %s", TextUtils.join(", ", owner.getResolutions(CameraCapabilities.BACK_CAMERA)));
                                Logger.logInfo(owner, "Back Camera FPS: %s", TextUtils.join(", ", owner.getFpsList(CameraCapabilities.BACK_CAMERA)));
                                Logger.logInfo(owner, "Back Camera Orientation: %d", owner.backCamera.orient);
                            }
                            List<String> combinedResolutions = owner.getCombinedResolutions();
                            String[] combinedFps = owner.getCombinedFpsArray();

                            Logger.logInfo(owner, "Combined Camera Resolutions: %s", TextUtils.join(", ", combinedResolutions));
                            Logger.logInfo(owner, "Combined Camera FPS: %s", TextUtils.join(", ", combinedFps));
                            Logger.logInfo(owner, "Current Camera Resolution: %dx%d, FPS: %d, OpenH264 Level: %d, Format: %d", owner.width, owner.height, owner.fps, owner.openH264Level, AppSettings.getInstance().getInt("vid_camera_img_format"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        EventBus.getDefault().post(new CameraEvent(CameraEvent.Type.CAPABILITIES_READY).from(owner));
                    } else {
                        EventBus.getDefault().post(new CameraEvent(CameraEvent.Type.CAPABILITIES_FAILED).from(owner));
                    }
                    break;
                }
            }
        }
    }

    /**
     * These serve both as indices into the query result list and as selectors for the per-camera
     * getters. Any other value makes those getters return null, and getOrientation returns -1.
     */
    private static final int BACK_CAMERA = 0;
    private static final int FRONT_CAMERA = 1;
    /**
     * Shared singleton. The constructor sets it and reset clears it, after which getInstance
     * builds a fresh one.
     */
    public static CameraCapabilities instance;

    public Context context = null;
    /**
     * Current choice as "WxH", kept in step with width and height. These fields stay null or zero
     * until a resolution is applied.
     */
    public String resolution = null;
    public int height = 0;
    public int width = 0;
    public int fps = 0;
    public int openH264Level = 0;
    public PjCameraInfo backCamera;
    public PjCameraInfo frontCamera;
    /**
     * True once a query result has been handled, successful or not; applyResolution checks it
     * before using the preference.
     */
    public final AtomicBoolean capabilitiesQueried = new AtomicBoolean(false);
    public final Handler handler = new CapabilityHandler(this);
    public final VideoEncoderSettings encoderSettings;

    /**
     * Creates the instance lazily, checking again inside a lock on the class object before
     * constructing.
     */
    public static CameraCapabilities getInstance() {
        if (CameraCapabilities.instance == null) {
            synchronized (CameraCapabilities.class) {
                if (CameraCapabilities.instance == null)
                    CameraCapabilities.instance = new CameraCapabilities();
            }
        }
        return CameraCapabilities.instance;
    }

    private CameraCapabilities() {
        super();
        CameraCapabilities.instance = this;
        this.encoderSettings = VideoEncoderSettings.getInstance();
    }

    /**
     * Keeps the application context, which outlives any activity passed in;
     * selectResolutionByNetwork later needs it for the network check. Encoder settings are
     * initialised before the query starts.
     */
    private void init(Context context) {
        this.context = context.getApplicationContext();
        this.encoderSettings.init(this.context);
        AsyncTaskExecutor.executeOnThreadPool(new CameraQueryTask(this.handler));
    }

    private boolean isCapabilitiesQueried() {
        return capabilitiesQueried.get();
    }

    /**
     * Runs the query again; when it completes, the handler replaces both cameras and selects the
     * resolution again.
     */
    public void refreshCameraDevices() {
        AsyncTaskExecutor.executeOnThreadPool(new CameraQueryTask(this.handler));
    }

    /**
     * Returns this object and VideoEncoderSettings to an unqueried state and drops both
     * singletons, so the next getInstance constructs new ones.
     */
    private void reset() {
        this.backCamera = null;
        this.frontCamera = null;
        this.capabilitiesQueried.set(false);
        this.encoderSettings.cache.clear();
        this.encoderSettings.initialized.set(false);
        VideoEncoderSettings.instance = null;
        this.resolution = null;
        this.height = this.width = this.fps = this.openH264Level = 0;
        this.context = null;
        CameraCapabilities.instance = null;
    }

    private String getResolution() {
        return this.resolution;
    }

    private int getWidth() {
        return this.width;
    }

    private int getHeight() {
        return this.height;
    }

    private int getFps() {
        return this.fps;
    }

    private int getOpenH264Level() {
        return this.openH264Level;
    }

    /**
     * Prefers the resolutions both cameras list, as computed by listIntersection. If only one
     * camera has a list, that list is returned unchanged, and with neither it returns null.
     * Example: front [1280x720, 640x480] and back [1920x1080, 640x480] share only 640x480.
     */
    final List<String> getCombinedResolutions() {
        List<String> frontResolutions = this.getResolutions(CameraCapabilities.FRONT_CAMERA);
        List<String> backResolutions = this.getResolutions(CameraCapabilities.BACK_CAMERA);
        if (hasListItems(frontResolutions) && hasListItems(backResolutions))
            return CollectionUtils.listIntersection(frontResolutions, backResolutions);
        else if (hasListItems(frontResolutions))
            return frontResolutions;
        else if (hasListItems(backResolutions))
            return backResolutions;
        return null;
    }

    /**
     * Returns null rather than an empty array when no combined resolution exists.
     */
    private String[] getCombinedResolutionsArray() {
        List<String> combinedResolutions = this.getCombinedResolutions();
        if (hasListItems(combinedResolutions))
            return combinedResolutions.toArray(new String[]{});
        return null;
    }

    final List<String> getResolutions(final int cameratype) {
        switch (cameratype) {
            case CameraCapabilities.FRONT_CAMERA:
                return this.readResolutions(this.frontCamera);
            case CameraCapabilities.BACK_CAMERA:
                return this.readResolutions(this.backCamera);
            default:
                return null;
        }
    }

    private String[] getResolutionsArray(final int cameratype) {
        try {
            List<String> resolutions = this.getResolutions(cameratype);
            if (hasListItems(resolutions))
                return resolutions.toArray(new String[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * supportedSize is a flat array of width, height pairs. Pairs over 1920 wide or 1080 high are
     * skipped, duplicates are dropped and the list is reversed. Example: [640,480, 1280,720,
     * 3840,2160] keeps 640x480 and 1280x720 and returns [1280x720, 640x480]. An empty result or
     * any exception yields null.
     */
    private List<String> readResolutions(final PjCameraInfo info) {
        if (info != null) {
            try {
                ArrayList<String> resolutions = new ArrayList<String>();
                // The (index + 1) bound stops before a trailing value that has no partner.
                for (int index = 0; (index + 1) < info.supportedSize.length; index = index + 2) {
                    String resolution;
                    if (info.supportedSize[index] <= 1920 && info.supportedSize[index + 1] <= 1080) {
                        resolution = info.supportedSize[index] + "x" + info.supportedSize[index + 1];
                        if (!resolutions.contains(resolution))
                            resolutions.add(resolution);
                    }
                }
                if (hasListItems(resolutions)) {
                    Collections.reverse(resolutions);
                    return resolutions;
                }
            } catch (Exception e) {
                Logger.logErrorDetailed(this, e, "Error trying to read supported camera resolutions!");
            }
        }
        return null;
    }

    private List<Integer> getFormats() {
        return CollectionUtils.listIntersection(PrimitiveLists.toList(this.frontCamera.supportedFormat), PrimitiveLists.toList(this.frontCamera.supportedFormat));
    }

    private String[] getFormatsArray() {
        List<Integer> combinedFormats = CollectionUtils.listIntersection(PrimitiveLists.toList(this.frontCamera.supportedFormat), PrimitiveLists.toList(this.frontCamera.supportedFormat));
        String[] ret = null;
        if (hasListItems(combinedFormats)) {
            ret = new String[combinedFormats.size()];
            for (int i = 0; i < combinedFormats.size(); ++i) {
                ret[i] = String.valueOf(combinedFormats.get(i));
            }

        }
        return ret;
    }

    private String getFormatString(final int cameratype) {
        switch (cameratype) {
            case CameraCapabilities.FRONT_CAMERA:
                if (this.frontCamera.supportedFormat != null && this.frontCamera.supportedFormat.length > 0)
                    return Arrays.toString(this.frontCamera.supportedFormat);
            case CameraCapabilities.BACK_CAMERA:
                if (this.backCamera.supportedFormat != null && this.backCamera.supportedFormat.length > 0)
                    return Arrays.toString(this.backCamera.supportedFormat);
                break;
            default:
                break;
        }

        return null;
    }

    /**
     * Uses the same precedence as getCombinedResolutions. It also returns null when both cameras
     * have lists that share no rate, or when anything throws.
     */
    final String[] getCombinedFpsArray() {
        try {
            List<String> frontCameraFps = this.getFpsList(CameraCapabilities.FRONT_CAMERA);
            List<String> backCameraFps = this.getFpsList(CameraCapabilities.BACK_CAMERA);
            if (hasListItems(frontCameraFps) && hasListItems(backCameraFps)) {
                List<String> combinedFpsList = CollectionUtils.listIntersection(frontCameraFps, backCameraFps);
                if (hasListItems(combinedFpsList))
                    return combinedFpsList.toArray(new String[]{});
            } else if (hasListItems(frontCameraFps))
                return frontCameraFps.toArray(new String[]{});
            else if (hasListItems(backCameraFps))
                return backCameraFps.toArray(new String[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * List form of getCombinedFpsArray, with the same fallbacks and the same null cases.
     */
    private List<String> getCombinedFps() {
        try {
            List<String> frontCameraFps = this.getFpsList(CameraCapabilities.FRONT_CAMERA);
            List<String> backCameraFps = this.getFpsList(CameraCapabilities.BACK_CAMERA);
            if (hasListItems(frontCameraFps) && hasListItems(backCameraFps)) {
                List<String> combinedFpsList = CollectionUtils.listIntersection(frontCameraFps, backCameraFps);
                if (hasListItems(combinedFpsList))
                    return combinedFpsList;
            } else if (hasListItems(frontCameraFps))
                return frontCameraFps;
            else if (hasListItems(backCameraFps))
                return backCameraFps;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    final List<String> getFpsList(final int cameratype) {
        switch (cameratype) {
            case CameraCapabilities.FRONT_CAMERA:
                return this.readFpsList(this.frontCamera);
            case CameraCapabilities.BACK_CAMERA:
                return this.readFpsList(this.backCamera);
            default:
                return null;
        }
    }

    /**
     * supportedFps1000 holds pairs of rates in thousandths of a frame per second. Each pair
     * contributes the larger of its two values divided by 1000 with integer division, stored as a
     * string and without duplicates. Example: [7500,15000, 30000,30000] gives "15" and "30". The
     * strings are then sorted, and an empty result or an exception yields null.
     */
    private List<String> readFpsList(PjCameraInfo info) {
        if (info != null) {
            try {
                List<String> fps = new ArrayList<String>();
                for (int index = 0; (index + 1) < info.supportedFps1000.length; index = index + 2) {
                    String res = String.valueOf(
                            (info.supportedFps1000[index] <= info.supportedFps1000[index + 1] ? info.supportedFps1000[index + 1] : info.supportedFps1000[index])
                                    / 1000);
                    if (!fps.contains(res))
                        fps.add(res);
                }
                if (hasListItems(fps)) {
                    Collections.sort(fps);
                    return fps;
                }
            } catch (Exception e) {
                Logger.logErrorDetailed(this, e, "Error trying to read supported camera fps!");
            }
        }
        return null;
    }

    private void logCameraInfo() {
        try {
            if (frontCamera != null) {
                Logger.logInfo(this, "Front Camera Facing: %d", frontCamera.facing);
                Logger.logInfo(this, "Front Camera Resolutions: %s", TextUtils.join(", ", this.getResolutions(FRONT_CAMERA)));
                Logger.logInfo(this, "Front Camera FPS: %s", TextUtils.join(", ", this.getFpsList(FRONT_CAMERA)));
                Logger.logInfo(this, "Front Camera Orientation: %d", frontCamera.orient);
            }
            if (backCamera != null) {
                Logger.logInfo(this, "Back Camera Facing: %d", backCamera.facing);
                Logger.logInfo(this, "Back Camera Resolutions: %s", TextUtils.join(", ", this.getResolutions(BACK_CAMERA)));
                Logger.logInfo(this, "Back Camera FPS: %s", TextUtils.join(", ", this.getFpsList(BACK_CAMERA)));
                Logger.logInfo(this, "Back Camera Orientation: %d", backCamera.orient);
            }
            List<String> combinedResolutions = this.getCombinedResolutions();
            String[] combinedFps = this.getCombinedFpsArray();
            Logger.logInfo(this, "Combined Camera Resolutions: %s", TextUtils.join(", ", combinedResolutions));
            Logger.logInfo(this, "Combined Camera FPS: %s", TextUtils.join(", ", combinedFps));
            Logger.logInfo(this, "Current Camera Resolution: %dx%d, FPS: %d, OpenH264 Level: %d, Format: %d", this.width, this.height, this.fps, this.openH264Level, AppSettings.getInstance().getInt("vid_camera_img_format"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs context to have been set by init for the network check. POOR and UNKNOWN share the
     * poor-network preference. RESOLUTION_CHANGED is posted after the switch, whichever branch
     * ran, with the class rather than the instance as its source.
     */
    public final void selectResolutionByNetwork() {
        try {
            switch (CodecQuality.getNetworkQuality(this.context)) {
                case POOR:
                case UNKNOWN:
                    this.applyResolution(AppSettings.getInstance().getString("video_resolution_poor"));
                    break;
                case MODERATE:
                    this.applyResolution(AppSettings.getInstance().getString("video_resolution_moderate"));
                    break;
                case GOOD:
                    this.applyResolution(AppSettings.getInstance().getString("video_resolution_good"));
                    break;
                case EXCELLENT:
                    this.applyResolution(AppSettings.getInstance().getString("video_resolution_excellent"));
                    break;
            }
            EventBus.getDefault().post(new CameraEvent(CameraEvent.Type.RESOLUTION_CHANGED).from(CameraCapabilities.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * resFpsPref has the form "width;height;fps", so "640;480;30" means 640x480 at 30 fps. The
     * resolution is used as is when both cameras support it; otherwise the largest supported one
     * that fits inside it is used. A missing preference or capabilities not yet queried lead to
     * applyDefaults. A malformed string or a null combined list also lead there, through the
     * catch.
     */
    private void applyResolution(String resFpsPref) {
        try {
            // Runs before the preference check, so the stored camera image format is reset even
            // when defaults end up being applied.
            if (AppSettings.getInstance().getInt("vid_camera_img_format") == 0)
                AppSettings.getInstance().resetVidCameraImgFormat();
            if (hasText(resFpsPref) && this.capabilitiesQueried.get()) {
                String resolution;
                int width, height, fps;
                String[] split = resFpsPref.split(";");
                resolution = split[0] + "x" + split[1];
                width = Integer.parseInt(split[0]);
                height = Integer.parseInt(split[1]);
                fps = Integer.parseInt(split[2]);
                List<String> combinedResscombinedFpsList = this.getCombinedResolutions();
                List<String> combinedFpsList2 = this.getCombinedFps();
                if (combinedResscombinedFpsList.contains(resolution)) {
                    Logger.logInfo(this, "Found EXACT resolution supported by Hardware: %s", resolution);
                    this.resolution = resolution;
                    this.width = width;
                    this.height = height;
                } else {
                    String supporedRes = null;
                    int tw = 0, th = 0;
                    for (String res : combinedResscombinedFpsList) {
                        String[] sres = res.split("x");
                        int cw = Integer.parseInt(sres[0]), ch = Integer.parseInt(sres[1]);
                        // A candidate is kept only if it fits inside the request and is at least
                        // as large in both dimensions as the best so far. Example: a request for
                        // 800x600 against [1280x720, 640x480, 320x240] rejects 1280x720, takes
                        // 640x480, then rejects 320x240 as smaller, so 640x480 is chosen.
                        if (cw <= width && ch <= height && ((supporedRes == null) || (cw >= tw && ch >= th))) {
                            supporedRes = res;
                            tw = cw;
                            th = ch;
                        }
                    }
                    if (supporedRes != null) {
                        Logger.logWarn(this, "Found APPROXIMATE resolution %s supported by Hardware for requested resolution %s", supporedRes, resolution);
                        this.resolution = supporedRes;
                        this.width = tw;
                        this.height = th;
                    } else
                        this.applyDefaults();
                }
                // Frame rate is matched separately from resolution. When there is no exact match,
                // the first entry of the combined array, in readFpsList's sorted order, is used.
                if (combinedFpsList2.contains(String.valueOf(fps))) {
                    this.fps = fps;
                    Logger.logInfo(this, "Found EXACT fps supported by Hardware: %d", this.fps);
                } else {
                    this.fps = Integer.parseInt(getCombinedFpsArray()[0]);
                    Logger.logWarn(this, "Using MINIMAL fps supported by Hardware: %d", this.fps);
                }
                // Computed from the final width, height and fps, so it follows whichever fallback
                // was taken and replaces any level applyDefaults set above.
                this.openH264Level = this.encoderSettings.getOpenH264Level(this.width, this.height, this.fps);
            } else
                this.applyDefaults();
        } catch (Exception e) {
            this.applyDefaults();
            e.printStackTrace();
        }
    }

    /**
     * Fixed fallback of 320x240 at 15 fps with its own encoder level, used whenever no preference
     * can be matched.
     */
    private void applyDefaults() {
        this.resolution = "320x240";
        this.width = 320;
        this.height = 240;
        this.fps = 15;
        this.openH264Level = 12;
        Logger.logError(this, "Found no matching config supported by Hardware, setting minimal defaults");
    }

    /**
     * Reads the stored PjCameraInfo directly, so it needs the query to have filled in that camera.
     */
    public final int getOrientation(final int cameratype) {
        if (cameratype == CameraCapabilities.FRONT_CAMERA) {
            return this.frontCamera.orient;
        } else if (cameratype == CameraCapabilities.BACK_CAMERA) {
            return this.backCamera.orient;
        }
        return -1;
    }

    /**
     * id is passed straight to Camera.getCameraInfo. The method combines the camera's mounted
     * orientation with the screen rotation in degrees, and any exception, including one from a
     * null context, leaves the result at 0.
     */
    public final int getDisplayOrientation(Context context, int id) {
        if (context == null) {
            Logger.logError(this, "Activity is null!");
        }
        int displayOrientation = 0;
        try {
            CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            // For a front camera the two angles are added and the result is then negated modulo
            // 360. Example: orientation 270 with the screen at 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0. For a back camera, orientation 90 with the screen at 0 gives
            // (90-0+360)%360 = 90.
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = (info.orientation + degrees) % 360;
                displayOrientation = (360 - displayOrientation) % 360; // compensate
                // the
                // mirror
            } else { // back-facing
                displayOrientation = (info.orientation - degrees + 360) % 360;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return displayOrientation;
    }

}
