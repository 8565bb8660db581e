/*
 * Subclasses drive the app only through these helpers. They store login flags, install a launcher
 * package, choose the active network and start the main screen. Then they run the started
 * IntentServices synchronously, deliver broadcasts, or poll with idleUntil before asserting.
 * Teardown stops any local HTTP server and resets the EventBus and MetricUtils singletons, so no
 * test sees another's state.
 */
package me.everything.backstage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import me.everything.backstage.activities.BackstageActivity;
import me.everything.backstage.services.MetricUtils;
import me.everything.backstage.utils.BonzoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import updateserver.UpdateServer;

/**
 * What the tests share: the app as the manifest starts it, and the host's part (network, installed
 * launcher, running the services the app starts, delivering broadcasts).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    /**
     * Controller of the last activity startScreen built; tests use it to pause and resume that
     * same activity.
     */
    protected ActivityController<BackstageActivity> screen;
    /**
     * Set only by startStandIn and null in tests that never call it, which is why teardown checks
     * it.
     */
    protected HttpServer server;

    @Before
    public void startFresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As on a device, the Download folder is inside the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    }

    /** Robolectric keeps static fields from one test to the next: the app's singletons start anew. */
    @After
    public void forgetSingletons() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        // The field names are read by reflection; a rename in either class makes getDeclaredField
        // throw NoSuchFieldException in every test's teardown.
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(MetricUtils.class, "sInstance", null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the update-server stand-in on its shipped folder; returns its base url. */
    protected String startStandIn() throws Exception {
        // Port 0 lets the system choose a free port, so the url is built from the port actually
        // bound.
        server = UpdateServer.start(0, new File("stubs/server/www"));
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected void loggedIn(boolean started) {
        // Stores the two flags the app reads at start: logged in, and whether the get-started
        // button counts as clicked; passing false leaves that button for the test to click.
        BonzoUtils.prefs(app).edit().putBoolean("backstageGetLoggedIn", true)
                .putBoolean("backstageGetStartedBtnClicked", started).commit();
    }

    protected BackstageActivity startScreen() {
        // setup runs create, start, postCreate, resume and visible, so the returned activity is on
        // screen and its start-up work has begun.
        screen = Robolectric.buildActivity(BackstageActivity.class).setup();
        return screen.get();
    }

    protected void installLauncher(int versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        // Both the package and its applicationInfo carry the launcher's package name; the tests
        // rely on versionCode for the update decision and on versionName for the text shown.
        info.packageName = BonzoUtils.PACKAGE_NAME;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = BonzoUtils.PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The active network: a ConnectivityManager type, or -1 for none. */
    protected void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // For example, network(ConnectivityManager.TYPE_MOBILE) makes Utils.isConnected true and
        // Utils.isConnectedToWifi false, while network(-1) makes both false.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs, on this thread, each IntentService the app has started; returns how many ran. */
    protected int runStartedServices() throws Exception {
        int ran = 0;
        // The queue is drained until empty, so a service started while another runs is picked up
        // in the same call and counted too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ran++) {
            Class<? extends IntentService> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // create runs the service's onCreate; onHandleIntent is protected, so it is called
            // through reflection instead of onStartCommand, which would pass the intent to a
            // worker thread.
            IntentService service = Robolectric.buildService(cls, intent).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        }
        return ran;
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers, and whatever they posted, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background work and what it posts to the main thread run, until done. */
    protected static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up after 100 rounds of 50 ms, about five seconds, without failing; the caller's
        // assertions then report what is missing.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
