/*
 * Keeps process-wide bookkeeping in static collections and atomic flags: which activities,
 * services, async tasks and open chats are live, plus login and mode states. The single instance
 * is created lazily and registers itself with EventBroadcaster, so each RegisterServiceEvent adds
 * or removes a service by its simple class name. Activities are keyed by their hashCode in two
 * parallel sparse arrays, one of names and one of weak references, and the prune methods keep the
 * two in step. Readiness combines the XMPP flag kept here with the SIP registration stored in
 * AppSettings, each counted only when AppConfig enables that protocol.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.bribevik.sipstack.events.RegisterServiceEvent;
import com.bribevik.xmpp.service.XmppService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AccountManager2 {
    /**
     * Simple class names of registered services; being a set, two objects of one class count once,
     * and unregistering either of them removes the shared entry.
     */
    public static final Set<String> services = new HashSet<>();
    /**
     * Activity simple names keyed by activity.hashCode(); its size is the live-activity count, and
     * isActivityRunning and hasRunningComponents read it.
     */
    public static final SparseArray<String> activityNames = new SparseArray<>();
    /**
     * One TaskRecord per AsyncTask, keyed by the task's hashCode and holding its class name and
     * start time.
     */
    public static final SparseArray<TaskRecord> asyncTasks = new SparseArray<>();
    /**
     * Holds at most one bare jid per chat type, so registering a new chat of a type replaces the
     * one stored before.
     */
    public static final HashMap<NotificationType, String> chatRegistrations = new HashMap<>();
    public static final AtomicBoolean busyFlag = new AtomicBoolean(false);
    public static final AtomicBoolean pendingFlag = new AtomicBoolean(false);
    public static final AtomicBoolean xmppLoggedInFlag = new AtomicBoolean(false);
    public static final AtomicBoolean activeFlag = new AtomicBoolean(false);
    public static final AtomicBoolean idleFlag = new AtomicBoolean(false);
    public static final AtomicBoolean loginInProgressFlag = new AtomicBoolean(false);
    public static final AtomicBoolean syncFlag = new AtomicBoolean(false);
    public static final AtomicBoolean loadingFlag = new AtomicBoolean(false);
    public static final AtomicBoolean registeredFlag = new AtomicBoolean(false);
    public static final AtomicBoolean authenticatedFlag = new AtomicBoolean(false);
    /**
     * Weak references under the same keys as activityNames, so the registry does not keep an
     * activity alive; the prune methods read them to find finished or collected activities.
     */
    private static final SparseArray<WeakReference<Activity>> activityRefs = new SparseArray<>();
    private static AccountManager2 instance = null;
    /**
     * Starts as EXCEPTION, and reset puts it back to that value.
     */
    public static NotificationAction mode = NotificationAction.EXCEPTION;


    private AccountManager2() {
        Logger.logInfo(this, "--- NEW INSTANCE ---");
        // This registration is what routes RegisterServiceEvent posts to onEventMainThread below.
        EventBroadcaster.registerIfNeeded(this);
    }

    /**
     * Creates the single instance on the first call under the class lock; later calls return that
     * same object.
     */
    public static AccountManager2 getInstance() {
        if (instance == null) {
            synchronized (AccountManager2.class) {
                if (instance == null) {
                    instance = new AccountManager2();
                }
            }
        }
        return instance;
    }

    /**
     * Returns every collection, flag and the mode to their start values and unregisters from
     * events. The instance field is kept, so later getInstance calls return this object without
     * registering it with EventBroadcaster again.
     */
    public void reset() {
        services.clear();
        activityNames.clear();
        activityRefs.clear();
        asyncTasks.clear();
        chatRegistrations.clear();
        busyFlag.set(false);
        pendingFlag.set(false);
        xmppLoggedInFlag.set(false);
        activeFlag.set(false);
        idleFlag.set(false);
        loginInProgressFlag.set(false);
        syncFlag.set(false);
        loadingFlag.set(false);
        registeredFlag.set(false);
        authenticatedFlag.set(false);
        mode = NotificationAction.EXCEPTION;
        EventBroadcaster.unregisterIfNeeded(this);
        Logger.logInfo(this, "--- CLEARED ---");
    }

    public static void setMode(NotificationAction mode) {
        AccountManager2.mode = mode;
    }

    public static NotificationAction getMode() {
        return mode;
    }

    public static void setActive(boolean flag) {
        activeFlag.set(flag);
    }

    public static boolean isActive() {
        return activeFlag.get();
    }

    private static void setIdle(boolean flag) {
        idleFlag.set(flag);
    }

    public static boolean isIdle() {
        return idleFlag.get();
    }

    /**
     * The login-in-progress flag: mirrored into AppSettings.loginInProgress, which lets VoipService
     * start SIP for an account that is still being provisioned.
     */
    public static void setLoginInProgress(boolean flag) {
        loginInProgressFlag.set(flag);
        // Both flags are written together so they stay equal; isLoginInProgress reads only the
        // local one.
        AppSettings.getInstance().loginInProgress.set(flag);

    }

    public static boolean isLoginInProgress() {
        return loginInProgressFlag.get();
    }

    private static void setSyncing(boolean flag) {
        syncFlag.set(flag);
    }

    private static boolean isSyncing() {
        return syncFlag.get();
    }

    public static void setLoading(boolean flag) {
        loadingFlag.set(flag);
    }

    public static boolean isLoading() {
        return loadingFlag.get();
    }

    public static void setPending(boolean flag) {
        pendingFlag.set(flag);
    }

    public static boolean isPending() {
        return pendingFlag.get();
    }

    public static void setBusy(boolean flag) {
        busyFlag.set(flag);
    }

    private static boolean isBusy() {
        return busyFlag.get();
    }

    public static int getActivityCount() {
        return activityNames.size();
    }

    public final boolean hasRunningComponents() {
        // True only when at least one service and at least one activity are registered and, if
        // AppConfig enables XMPP, XmppService is among the services. Example: XMPP enabled,
        // services {XmppService}, no activities gives false.
        return (AppConfig.getInstance().isEnableXmpp() && !isServiceRegistered(XmppService.class)) ? false : (getServiceCount() != 0) ? activityNames.size() != 0 : false;
    }


    public final void registerActivity(Activity activity) {
        // A null activity is ignored; registering the same activity twice overwrites its entries
        // under the same hashCode key.
        if (activity != null) {
            Logger.logInfo(this, "registerActivity: %s(%d)", activity.getClass().getSimpleName(), activity.hashCode());
            activityNames.put(activity.hashCode(), activity.getClass().getSimpleName());
            activityRefs.put(activity.hashCode(), new WeakReference<>(activity));
        }
    }

    public final boolean unregisterActivity(Activity activity) {
        boolean rT;
        if (activity == null) {
            rT = false;
        } else {
            Logger.logInfo(this, "unregisterActivity: %s(%d)", activity.getClass().getSimpleName(), activity.hashCode());
            // The result is true only when the activity was in activityNames; its weak reference
            // is dropped either way.
            rT = activityNames.get(activity.hashCode()) != null;
            if (rT) {
                activityNames.remove(activity.hashCode());
            }
            activityRefs.remove(activity.hashCode());
        }
        return rT;
    }

    public static boolean isActivityRunning(Activity activity) {
        boolean rT = false;
        if (activity != null) {
            rT = activityNames.get(activity.hashCode()) != null;
        }
        return rT;
    }

    public final void logActivities() {
        try {
            StringBuffer nActivitiesList = new StringBuffer("Running Activities: ");
            for (int i = 0; i < activityNames.size(); i++) {
                String activity = activityNames.valueAt(i);
                // Entries whose name has no text are left out of the log line.
                if (ValueChecks.hasText(activity)) {
                    nActivitiesList.append(activity).append("(id: ").append(activityNames.keyAt(i)).append(") ");
                }
            }
            if (ValueChecks.hasText(nActivitiesList)) {
                Logger.logInfo(this, nActivitiesList.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int getServiceCount() {
        return services.size();
    }

    public final boolean registerService(Object oService) {
        boolean rT = false;
        if (oService != null) {
            Logger.logVerbose(this, "register: %s", oService.getClass().getSimpleName());
            // False for null, or when a service with the same simple class name is already
            // present.
            rT = services.add(oService.getClass().getSimpleName());
        }
        return rT;
    }

    public final boolean unregisterService(Object oService) {
        boolean rT = false;
        if (oService != null) {
            Logger.logVerbose(this, "unregister: %s", oService.getClass().getSimpleName());
            // False for null, or when no service with that simple class name is registered.
            rT = services.remove(oService.getClass().getSimpleName());
        }
        return rT;
    }

    public boolean isServiceRegistered(Class<?> classType) {
        Logger.logVerbose(this, "isRegistered: %s - %b", classType.getName(), services.contains(classType.getSimpleName()));
        // Matches on the simple name only, so classes sharing a simple name in different packages
        // match each other.
        return services.contains(classType.getSimpleName());
    }

    public final void logServices() {
        try {
            StringBuffer nServices = new StringBuffer("Running Services: ");
            for (String sService : services) {
                if (ValueChecks.hasText(sService)) {
                    nServices.append(sService).append(" ");
                }
            }
            if (ValueChecks.hasText(nServices)) {
                Logger.logInfo(this, nServices.toString());
            }
        } catch (Exception e) {
        }

    }

    public void registerTask(AsyncTask oTask) {
        if (oTask != null) {
            // A later task with the same hashCode overwrites the earlier record; the start time
            // comes from System.currentTimeMillis.
            asyncTasks.put(oTask.hashCode(), new TaskRecord(oTask.getClass().getSimpleName(), System.currentTimeMillis()));
        }
    }

    public static boolean unregisterTask(AsyncTask oTask) {
        boolean rT = false;
        // True only if the task had a record, which is then removed.
        if (oTask != null && asyncTasks.get(oTask.hashCode()) != null) {
            rT = true;
            asyncTasks.remove(oTask.hashCode());
        }
        return rT;
    }

    private boolean isTaskRunning(AsyncTask oTask) {
        boolean rT = false;
        if (oTask != null) {
            rT = asyncTasks.get(oTask.hashCode()) != null;
            Logger.logVerbose(this, "Is AsyncTask %s running: %b", oTask.getClass().getSimpleName(), rT);
        }

        return rT;
    }

    private void logTasks() {
        try {
            // The log line holds the total number of tracked tasks.
            StringBuffer nTasks = new StringBuffer("Running AsyncTasks: ");
            nTasks.append(asyncTasks.size());
            nTasks.append("\n AsyncTasks by class:");
            HashMap<String, Integer> classCount = new HashMap();
            for (int i = 0; i < asyncTasks.size(); i++) {
                TaskRecord nTask = (TaskRecord) asyncTasks.valueAt(i);
                if (nTask != null) {
                    if (classCount.containsKey(nTask.taskName)) {
                        classCount.put(nTask.taskName, (Integer) classCount.get(nTask.taskName) + 1);
                    } else {
                        classCount.put(nTask.taskName, 1);
                    }
                }
            }
            if (ValueChecks.hasText(nTasks)) {
                Logger.logInfo(this, nTasks.toString());
            }
        } catch (Exception e) {
        }

    }

    public final boolean registerChat(NotificationType chatType, String jidMessage) {
        boolean rT = false;
        // Returns false, leaving any earlier registration in place, when the type is null or the
        // jid, or its bare form, has no text.
        if (chatType != null && ValueChecks.hasText(jidMessage)) {
            String chatId = JidUtils.getBareJid(jidMessage);
            if (ValueChecks.hasText(chatId)) {
                Logger.logVerbose(this, "registerChat: %s - %s", chatType, chatId);
                chatRegistrations.put(chatType, chatId);
                return true;
            }
        }

        return rT;
    }

    public final boolean unregisterChat(NotificationType chatType) {
        boolean rT = false;
        if (chatType != null) {
            Logger.logVerbose(this, "unregisterChat: %s", chatType);
            // True only if a registration whose jid has text was removed.
            rT = ValueChecks.hasText(chatRegistrations.remove(chatType));
        }
        return rT;
    }

    public final boolean isRegisteredChat(NotificationType chatType, String jidMessage) {
        boolean rT = false;
        if (chatType != null && ValueChecks.hasText(jidMessage)) {
            String chatId = JidUtils.getBareJid(jidMessage);
            // Both sides are bare jids produced by JidUtils.getBareJid, so a message jid matches
            // whenever its bare form equals the stored one for this type.
            if (ValueChecks.hasText(chatId) && chatRegistrations.containsKey(chatType) && ValueChecks.textEquals(chatRegistrations.get(chatType), chatId)) {
                Logger.logVerbose(this, "isRegisteredChat: %s - %s - true", chatType, chatId);
                return true;
            }
        }

        Logger.logVerbose(this, "isRegisteredChat: %s - %s - false", chatType, jidMessage);
        return rT;
    }


    public static boolean isSipLoggedIn() {
        // SIP login state lives in AppSettings rather than in a flag of this class.
        return AppSettings.getInstance().sipRegistered.get();
    }

    public static boolean isXmppLoggedIn() {
        return xmppLoggedInFlag.get();
    }

    public static void setSipLoggedIn(boolean flag) {
        AppSettings.getInstance().setSipRegistered(flag);
    }


    public static void setXmppLoggedIn(boolean flag) {
        xmppLoggedInFlag.set(flag);
    }

    public static boolean isReady() {
        // A protocol disabled in AppConfig counts as satisfied. Example: XMPP enabled and logged
        // in, SIP disabled gives true; both enabled with SIP not registered gives false.
        return (!AppConfig.getInstance().isEnableXmpp() || isXmppLoggedIn())
                && (!AppConfig.getInstance().isEnableSip() || isSipLoggedIn());
    }


    /* ---- Names the callers use for the members above ---- */

    public static AccountManager2 beginUpdate() {
        // Each of these names returns the same singleton as getInstance.
        return getInstance();
    }

    public static AccountManager2 prepare() {
        return getInstance();
    }

    public static AccountManager2 init() {
        return getInstance();
    }

    public static NotificationAction getNotificationAction() {
        return getMode();
    }

    /** Chats and rooms need the XMPP connection. */
    public static boolean isGroupChatEnabled() {
        return isXmppLoggedIn();
    }

    /** While test idling is on, roster entries missing on the server are kept. */
    public static boolean isRosterCleanupDisabled() {
        return isIdle();
    }

    public final boolean isTestMode() {
        // Reads the same idle flag as isRosterCleanupDisabled.
        return isIdle();
    }

    /** Forgets activities that are finishing or destroyed. */
    public final void pruneFinishedActivities() {
        // Walks backward because unregisterActivity removes the entry from activityRefs, which
        // would shift later indices in a forward walk. Cleared references are skipped here and
        // left to removeStaleActivities.
        for (int i = activityRefs.size() - 1; i >= 0; i--) {
            Activity activity = activityRefs.valueAt(i).get();
            if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
                unregisterActivity(activity);
            }
        }
    }

    /** Forgets activities that no longer exist. */
    public final void removeStaleActivities() {
        for (int i = activityRefs.size() - 1; i >= 0; i--) {
            // A cleared reference means the activity was collected; both arrays lose its key, and
            // the backward walk keeps removeAt from shifting entries not yet visited.
            if (activityRefs.valueAt(i).get() == null) {
                activityNames.remove(activityRefs.keyAt(i));
                activityRefs.removeAt(i);
            }
        }
    }

    public final boolean register(Object service) {
        // These four names delegate to registerService and unregisterService, so their results
        // follow the same rules.
        return registerService(service);
    }

    public final boolean unregister(Object service) {
        return unregisterService(service);
    }

    public final boolean addListener(Object service) {
        return registerService(service);
    }

    public final boolean removeListener(Object service) {
        return unregisterService(service);
    }

    public final boolean isOnline() {
        return isXmppLoggedIn();
    }

    public final void setAuthenticated(boolean flag) {
        authenticatedFlag.set(flag);
    }

    public final void setRegistered(boolean flag) {
        registeredFlag.set(flag);
    }

    public final boolean getIsRegistered() {
        return registeredFlag.get();
    }

    /** The chat shown on screen: messages of it play a sound instead of a notification. */
    public final boolean setActiveChat(NotificationType chatType, String jid) {
        // Both setter names call registerChat, so they replace any chat already stored for this
        // type.
        return registerChat(chatType, jid);
    }

    public final boolean setCurrentChat(NotificationType chatType, String jid) {
        return registerChat(chatType, jid);
    }

    public final boolean clearActiveChat(NotificationType chatType) {
        return unregisterChat(chatType);
    }

    public final boolean isActiveChat(NotificationType chatType, String jid) {
        return isRegisteredChat(chatType, jid);
    }


    public enum NotificationType {
        CHAT,
        GROUP_CHAT
    }


    /**
     * Non-static inner class, so each record also holds a reference to the outer AccountManager2
     * instance.
     */
    public final class TaskRecord {
        private final long startTime;
        final String taskName;

        private TaskRecord(String taskName, long startTime) {
            this.taskName = taskName;
            this.startTime = startTime;
        }
    }

    /**
     * Called by the event bus on the main thread; the payload is registered or unregistered by its
     * simple class name, and any other service type is ignored.
     */
    public void onEventMainThread(RegisterServiceEvent event) {
        switch (event.serviceType) {
            case REGISTER: {
                registerService(event.payload);
                break;
            }
            case UNREGISTER: {
                unregisterService(event.payload);
                break;
            }
            default:
                break;
        }
    }
}
