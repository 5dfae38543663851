/*
 * Walks the app from its launcher activity through up to five activities it starts in turn,
 * creating and starting the services those activities bind or start along the way. bindAppServices
 * runs before any activity and builds a controller and binder for every manifest service. Each
 * launch then sets up one activity and calls runServices, which creates bound services and
 * delivers start commands until a round finds nothing to do. The static maps and sets keep the
 * controllers and which services were created, and are shared across all launches of the run.
 */
package tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (its Application, then the launcher activity from the launcher intent),
 * follows the activities it starts, prints the activity reached and its visible texts and saves a PNG of
 * its window to target/start.png. Not a test: run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must come first: bindService calls made while the launcher activity is set up only reach
        // a service whose binder is already registered.
        bindAppServices();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity answering the launcher intent; an app without one fails here
        // with an index error.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        Activity activity = launch(Class.forName(launchers.get(0).activityInfo.name), intent);
        // Follows at most five further starts, so a chain of activities that loops still ends. An
        // intent with no component, such as an implicit one, also ends the walk.
        for (int hops = 0; hops < 5; hops++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            activity = launch(Class.forName(next.getComponent().getClassName()), next);
        }
        System.out.println("Activity reached: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView().getRootView();
        printTexts(root);
        // Measured and laid out at exactly 1080x1920 before drawing, so the bitmap of the same
        // size holds the whole window.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder must exist, or
        // FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to " + png.getAbsolutePath());
    }

    /**
     * Controllers keyed by service class name, filled once by bindAppServices. runServices only
     * handles started intents whose class is in here.
     */
    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();
    /**
     * Names of services already created, so a service that is both bound and started gets onCreate
     * once.
     */
    private static final java.util.Set<String> created = new java.util.HashSet<>();
    /**
     * Services whose onBind returned a binder; runServices creates all of these as soon as
     * anything is bound.
     */
    private static final java.util.Set<String> bindable = new java.util.HashSet<>();

    /**
     * Robolectric neither creates nor binds the app's services: each service of the manifest is made here and
     * answers bindService with its own binder; runServices then creates and starts them as Android would.
     */
    @SuppressWarnings("unchecked")
    private static void bindAppServices() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES);
        // An app without services leaves the maps empty, and runServices then has nothing to
        // create or start.
        if (info.services == null) {
            return;
        }
        for (android.content.pm.ServiceInfo service : info.services) {
            android.content.ComponentName name = new android.content.ComponentName(app.getPackageName(), service.name);
            Intent bind = new Intent().setComponent(name);
            org.robolectric.android.controller.ServiceController<?> controller =
                    Robolectric.buildService((Class<android.app.Service>) Class.forName(service.name), bind);
            services.put(service.name, controller);
            // onBind is called before the service is created, only to obtain its binder. A null
            // binder leaves the service to be handled only when it is started.
            android.os.IBinder binder = controller.get().onBind(bind);
            if (binder != null) {
                bindable.add(service.name);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
            }
        }
    }

    /** Creates the services that were bound or started, and delivers the start commands. */
    private static void runServices() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Repeats while a round did work, since a newly created or started service may bind or
        // start others. Ten rounds cap a chain that keeps going.
        for (int round = 0; round < 10; round++) {
            boolean work = false;
            // Robolectric keeps no bound intents: once anything is bound, the bindable services are created
            if (!shadowOf(app).getBoundServiceConnections().isEmpty()) {
                for (String name : bindable) {
                    // Every bindable service is created, not only the one bound. For example, if A
                    // is bound and B is bindable but unused, both get onCreate in the same round.
                    work |= create(name);
                }
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent() == null ? null : started.getComponent().getClassName();
                if (name != null && services.containsKey(name)) {
                    create(name);
                    // create runs first so that onCreate precedes onStartCommand, and the service
                    // receives the started intent with its extras.
                    services.get(name).withIntent(started).startCommand(0, 1);
                    work = true;
                }
            }
            // Runs what the services posted, which may bind or start more, before deciding whether
            // another round is needed.
            ShadowLooper.idleMainLooper();
            if (!work) {
                return;
            }
        }
    }

    private static boolean create(String name) {
        // Set.add returns false for a name already present, so repeated calls create a service
        // only once.
        if (!created.add(name)) {
            return false;
        }
        services.get(name).create();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Class<?> cls, Intent intent) {
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        // Drains the activity's posted work before services run, so the starts and binds it posts
        // are seen by runServices.
        ShadowLooper.idleMainLooper();
        runServices();
        return activity;
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.webkit.WebView) {
            // A WebView's content is not a TextView, so its last loaded URL is printed instead.
            System.out.println("  web page: " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
