/*
 * Base for the app's Robolectric tests. Before each test, phone() starts the server, empties its
 * recorded reports and messages, grants every requested permission and enables GPS. After each
 * test, close() winds down every screen opened through open(). Helpers in between write settings,
 * feed GPS fixes, advance the main looper in real or simulated time, and read image ids, pixel
 * colours and map markers. Subclasses can therefore describe a scenario as settings, a launch,
 * fixes and waits.
 */
package lt.telvovia.navigacija;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Runs the app as Start does, with the stand-in server up, all the manifest's permissions and GPS on. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen opened through open() or launch(). close() walks this list to tear them down.
     */
    final List<ActivityController<? extends AppCompatActivity>> screens = new ArrayList<>();

    @Before
    public void phone() throws Exception {
        StandInServer.start();
        // Locks the same monitor the tests take when they read these collections.
        synchronized (StandInServer.class) {
            StandInServer.reports.clear();
            StandInServer.messages.clear();
        }
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Pauses what runs, lets the answers under way arrive, then ends the screens. */
    @After
    public void close() throws Exception {
        // Pauses every screen first, then gives replies already in flight 300 ms of real time
        // while the screens still exist. Stop and destroy come only afterwards. The lifecycle
        // checks skip screens a test already paused, stopped or destroyed.
        for (ActivityController<? extends AppCompatActivity> screen : screens) {
            if (screen.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) screen.pause();
        }
        run(300);
        for (ActivityController<? extends AppCompatActivity> screen : screens) {
            if (screen.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) screen.stop();
            if (!screen.get().isDestroyed()) screen.destroy();
        }
    }

    /** The settings of a user who accepted the rules, with these key/value pairs too. */
    void prefs(Object... pairs) {
        // The base settings set FirstTime to false, so launch opens the map instead of the rules
        // screen. They also set the user "jonas" that the server records are keyed by.
        SharedPreferences.Editor editor = app.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstTime", false).putString("Name", "Jonas Pilotas").putString("Username", "jonas")
                .putString("Password", "x");
        // Arguments alternate key and value. Boolean and Float values are stored as such, and
        // anything else is cast to Integer, so a Double or Long throws ClassCastException. An odd
        // count throws ArrayIndexOutOfBoundsException. For example, prefs("zoom", 4f, "minZoom",
        // 3) writes one float and one int.
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            if (pairs[i + 1] instanceof Boolean) editor.putBoolean(key, (Boolean) pairs[i + 1]);
            else if (pairs[i + 1] instanceof Float) editor.putFloat(key, (Float) pairs[i + 1]);
            else editor.putInt(key, (Integer) pairs[i + 1]);
        }
        // commit writes synchronously, so the settings are in place before launch reads them.
        editor.commit();
    }

    SharedPreferences saved() {
        return app.getSharedPreferences("mypref", Context.MODE_PRIVATE);
    }

    /** MainActivity from the manifest's launcher intent. */
    ActivityController<MainActivity> launch() {
        return open(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    <T extends AppCompatActivity> ActivityController<T> open(Class<T> screen, android.content.Intent intent) {
        // setup takes the screen through create, start and resume to visible, so views exist on
        // return.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** One GPS fix, a second after the one before. */
    static void fix(double lat, double lon, double altitude, float speed, float bearing) {
        // Advancing the clock by one second first spaces consecutive fixes one second apart. The
        // idle afterwards runs the callbacks the fix posted, so assertions right after fix() see
        // its effects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(altitude);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in real time for this long. */
    static void run(long millis) throws InterruptedException {
        // Works in 20 ms slices, so the duration rounds up to a multiple of 20. For example,
        // run(30) runs 40 ms.
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper in real time until the condition holds, 20 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 tries of run(20) give 20 s. The final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) run(20);
        assertTrue(condition.getAsBoolean());
    }

    /** A GET to the stand-in server, as another user's app would send it. */
    static void get(String url) throws IOException {
        // Opening the stream sends the request, and the response body is not read.
        new URL(url).openStream().close();
    }

    /**
     * Compared in assertions against R.drawable ids.
     */
    static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The colour at the centre of a drawable drawn 64 px square. */
    static int centre(Drawable drawable) {
        // Draws into a 64 px square and reads pixel (32, 32), so a tinted icon yields its tint
        // colour.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 64, 64);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(32, 32);
    }

    /** The map's markers whose title starts so. */
    static List<Marker> markers(MainActivity main, String title) {
        List<Marker> found = new ArrayList<>();
        for (Overlay overlay : ((MapView) main.findViewById(R.id.mapview)).getOverlays()) {
            // String.valueOf turns an untitled marker's null title into "null", so the prefix test
            // never dereferences null.
            if (overlay instanceof Marker && String.valueOf(((Marker) overlay).getTitle()).startsWith(title)) found.add((Marker) overlay);
        }
        return found;
    }
}
