package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bribevik.sip.gui.MainPager;
import com.bribevik.sipstack.service.VoipService;

import net.vtr.softphone.R;

import org.pjsip.pjsua.PjsuaStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drops what the app's singletons keep from an earlier test in this JVM, so that the next
 * MainApplication.onCreate starts as on a fresh install (see com.bribevik.sip.TestMainApplication).
 * On a device each start is a new process: no static of the app survives it, no native SIP stack,
 * no event bus and no handler thread of the last run.
 */
public final class AppTestState {

    private AppTestState() {
    }

    /** Makes a connected network of the given type (ConnectivityManager.TYPE_*) the device's active one. */
    public static void connect(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Ends the activities and services that a test started, as Android would, and runs what they post. */
    public static void close(Collection<ActivityController<?>> activities, Collection<ServiceController<?>> services) {
        for (ActivityController<?> activity : activities) {
            activity.close();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when no task of the app's shared pool (AsyncTaskExecutor) runs or waits, nor a result it posted. */
    public static boolean backgroundTasksEnded() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTaskExecutor.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The main screen's tab fragment of that type, once the pager has moved to its page. */
    public static <T extends Fragment> T mainTab(MainPager pager, int page, Class<T> type) {
        ((ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : pager.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    public static void reset() {
        SettingsCache.getInstance().clear();
        AppSettings.getInstance().reset();
        AppUpdateManager.reset();
        // Before the first install there is no bus and nothing to reset.
        if (EventBus.defaultInstance != null) {
            AccountManager2.getInstance().reset();
        }

        // The SIP stack of the last test: the native stack (the pjsua stand-in), its timers, the
        // service's handler thread (Robolectric quits it after the test) and the stack's singletons.
        PjsuaStandIn.reset();
        TimerWrapper.destroy();
        HandlerThread voipThread = (HandlerThread) clearStatic(VoipService.class, "handlerThread");
        if (voipThread != null) {
            voipThread.quit();
        }
        clearStatic(VoipService.class, "sipStack");
        clearStatics(PjStrUtils.class, "instance", "callbackReceiver", "audioCodecs", "videoCodecs",
                "enabledAudioCodecs", "enabledVideoCodecs");
        clearStatic(SipAccountConfig.class, "instance");
        clearStatic(CallRegistry.class, "instance");
        clearStatic(CameraCapabilities.class, "instance");
        clearStatic(VideoEncoderSettings.class, "instance");

        // The XMPP session of the last test: its manager (off the old bus), its socket (closed as
        // the process ends; a connection left open would be replaced by the server when the next
        // test logs in with the same resource, and report that on the bus) and its singletons.
        if (XmppManager.hasInstance()) {
            XmppManager.getInstance().destroy();
        }
        PresenceManager presence = (PresenceManager) clearStatic(PresenceManager.class, "instance");
        if (presence != null) {
            presence.disconnect();
        }
        clearStatic(XmppConnectionState.class, "instance");
        clearStatic(XmppStanzaListener.class, "instance");
        clearStatic(XmppRosterListener.class, "instance");
        clearStatic(UserSession.class, "instance");
        clearStatic(ContactRoomCache.class, "instance");
        clearStatics(ContactFilter2.class, "instance", "localDomains", "externalDomains");

        // Stores that keep the last test's data or the SharedPreferences of its Application.
        ContactStore.reset();
        CallLogCounter.clear();
        ChatMessageStore.clear();
        ListPositionStore.preferences = null;

        // A new bus, with the settings MainApplication gave the last one: subscribers of the last
        // test (activities never destroyed, services, the old singletons) are not on it;
        // AccountManager2 registers itself again when it is next made.
        if (EventBus.defaultInstance != null) {
            EventBus.defaultInstance = null;
            EventBus.getConfig().install();
        }
        clearStatic(AccountManager2.class, "instance");
    }

    private static void clearStatics(Class<?> owner, String... names) {
        for (String name : names) {
            clearStatic(owner, name);
        }
    }

    /** Sets a static field to what a new process holds (null, or an empty collection); returns the old value. */
    private static Object clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            Object old = field.get(null);
            if (old instanceof Collection && Modifier.isFinal(field.getModifiers())) {
                ((Collection<?>) old).clear();
            } else if (old instanceof Map && Modifier.isFinal(field.getModifiers())) {
                ((Map<?, ?>) old).clear();
            } else {
                field.set(null, null);
            }
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reset " + owner.getName() + "." + name, e);
        }
    }
}
