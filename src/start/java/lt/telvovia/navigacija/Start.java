/*
 * Drives the whole app inside Robolectric for a scripted run. start prepares the server, settings,
 * permissions and GPS, and launches the launcher activity. It then loops once per simulated
 * second: it feeds that second's fix, applies its taps, runs the main looper in ten real-time
 * slices and prints the screen. phone and services act as the system, turning the intents the app
 * starts or stops into activity controllers on a screen stack and a single service slot. windows,
 * views and find locate views for taps, while print and map describe what the top screen shows.
 */
package lt.telvovia.navigacija;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.StandInServer;

/**
 * The app's start here (README); the phone is Robolectric. Copies -Dprefs (a SharedPreferences XML,
 * optional) in as "mypref", launches the manifest's launcher activity with the stand-in server up,
 * grants the manifest's permissions, turns GPS on, delivers one fix a second from -Dfixes
 * (lat;lon;altitude m;speed m/s;bearing[;time ms], now when no time is given), does the user's taps
 * of -Dtaps (optional, "second action arguments" lines, see README), runs the main looper in real
 * time, starts and ends the screens and the service as the app asks, and prints each second what
 * the screen shows. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stack of live screens with the foreground one at the head. tap, windows and print all use
     * peek(), so they need at least one screen open.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * The one running BgActivity, or null when none runs.
     */
    private ServiceController<BgActivity> service;
    /**
     * Count of toasts already printed, so print reports a toast only once.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        // If the port is already bound, the run goes on with the server that is already listening
        // instead of failing.
        try {
            StandInServer.start();
        } catch (BindException e) {
            System.out.println("  using the stand-in server that is already running");
        }
        // The file is copied in as shared_prefs/mypref.xml before the launcher activity starts, so
        // the app's first read of "mypref" already sees these settings.
        String prefs = System.getProperty("prefs", "");
        if (!prefs.isEmpty()) {
            File dir = new File(app.getDataDir(), "shared_prefs");
            dir.mkdirs();
            Files.copy(Path.of(prefs), new File(dir, "mypref.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Grants every permission the manifest requests, so no permission request blocks the
        // scripted run.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        LocationManager gps = app.getSystemService(LocationManager.class);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fixes property is required. Without it, Path.of(null) throws NullPointerException.
        List<String> fixes = Files.readAllLines(Path.of(System.getProperty("fixes")));
        String tapFile = System.getProperty("taps", "");
        List<String> taps = tapFile.isEmpty() ? new ArrayList<>() : Files.readAllLines(Path.of(tapFile));
        // The application only records this intent. phone() then takes it from the
        // started-activity queue and builds the activity.
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        phone();
        // Runs for the "seconds" property if it is set, otherwise for three seconds past the last
        // fix line. For example, 20 fix lines give 23 seconds.
        for (int second = 1; second <= Integer.getInteger("seconds", fixes.size() + 3); second++) {
            // Line n of the fixes file is used in second n, and a blank line means no fix that
            // second.
            if (second <= fixes.size() && !fixes.get(second - 1).isBlank()) {
                // For example, "54.9;24.1;300;30;90" gives latitude 54.9, longitude 24.1, altitude
                // 300 m, speed 30 m/s and bearing 90. With no sixth field, the time is the current
                // wall-clock time.
                String[] f = fixes.get(second - 1).trim().split(";");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(f[0]));
                fix.setLongitude(Double.parseDouble(f[1]));
                fix.setAltitude(Double.parseDouble(f[2]));
                fix.setSpeed(Float.parseFloat(f[3]));
                fix.setBearing(Float.parseFloat(f[4]));
                fix.setTime(f.length > 5 ? Long.parseLong(f[5]) : System.currentTimeMillis());
                // Stamps the fix with SystemClock's elapsed time, the clock that idleFor advances.
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(gps).simulateLocation(fix);
            }
            // Taps for a second run in file order, after that second's fix. The prefix includes
            // the space, so "1 " does not match a line such as "12 click bOK".
            for (String tap : taps) {
                if (tap.startsWith(second + " ")) tap(tap.substring(tap.indexOf(' ') + 1).trim());
            }
            // Sleeping 100 ms and then advancing the looper by 100 ms keeps looper time close to
            // wall time. This gives background threads, such as network calls, real time to finish
            // between slices. phone() after each slice handles any screens or services the slice
            // started or ended.
            for (int tenth = 0; tenth < 10; tenth++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                phone();
            }
            print(second);
        }
    }

    /** What the phone does for the app: starts and ends its screens and its service. */
    private void phone() throws Exception {
        // Service changes left over from the last slice are applied before any new screen is
        // built.
        services();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Intents with no explicit component in this package have no activity to build here,
            // so they are only logged.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("  opened outside the app: " + intent);
                continue;
            }
            // Follows the platform's order: the screen below pauses, setup takes the new one
            // through to resumed, and only then does the old one stop. services() between the
            // steps picks up services started or stopped in onPause or onStop.
            ActivityController<? extends Activity> below = screens.peek();
            if (below != null) below.pause();
            services();
            screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup());
            if (below != null) below.stop();
            services();
        }
        // Finished screens are popped from the top down. Each is torn down and the screen it
        // uncovers is restarted and resumed. The loop repeats in case that screen is finishing
        // too.
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) screens.peek().restart().resume();
            services();
        }
    }

    private void services() {
        // Each stop request destroys any running service, and the loop update clears the slot.
        // With two queued stops, the first destroys the service and the second finds null and does
        // nothing.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; service = null) {
            if (service != null) service.destroy();
            if (service != null) System.out.println("  service stopped: BgActivity");
        }
        // A start request creates the service only when none exists. Later starts just deliver
        // onStartCommand again to the same instance, always with start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(BgActivity.class, intent).create();
            service.startCommand(0, 1);
            System.out.println("  service started: BgActivity");
        }
    }

    /** The shown views of the windows on top: a showing dialog, a showing popup window, the screen. */
    private List<List<View>> windows() {
        // Order matters: dialog first, popup second, screen last. This way find prefers views in
        // the topmost window, and "seek" uses windows().get(0).
        List<List<View>> windows = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog and the latest popup are considered, so an older one still
        // showing underneath is left out.
        if (dialog != null && dialog.isShowing()) windows.add(views(dialog.getWindow().getDecorView(), new ArrayList<>()));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) windows.add(views(popup.getContentView(), new ArrayList<>()));
        windows.add(views(screens.peek().get().getWindow().getDecorView(), new ArrayList<>()));
        return windows;
    }

    /**
     * Walks parent before children, depth first. The walk still enters hidden groups, but isShown
     * is false under any hidden ancestor, so nothing inside them is added.
     */
    private static List<View> views(View view, List<View> into) {
        if (view.isShown()) into.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /** The top view named so: by id, text or content description. */
    private View find(String target) {
        // Matches by resource entry name, content description or text, and the first match wins.
        // For example, "bOK" on a showing popup is found before any screen view with the same
        // name.
        for (List<View> window : windows()) {
            for (View view : window) {
                if (target.equals(name(view)) || target.equals(String.valueOf(view.getContentDescription()))
                        || view instanceof TextView && target.equals(((TextView) view).getText().toString())) return view;
            }
        }
        throw new IllegalArgumentException("No view " + target);
    }

    /** One tap of the user: click, text, link, seek, item, longpress, back, home, return. */
    private void tap(String tap) {
        System.out.println("  tap: " + tap);
        // Splits into at most three words so that the last argument of "text" keeps its spaces.
        // "text wlat 55.0" sets wlat to "55.0", and "text wlat" clears it. rest keeps everything
        // after the verb, so targets like "item AUTO zoom" can contain spaces.
        String[] words = tap.split(" ", 3);
        String rest = tap.substring(words[0].length()).trim();
        // Captured before the switch and used by longpress and back.
        Activity top = screens.peek().get();
        switch (words[0]) {
            case "click":
                find(rest).performClick();
                break;
            case "text":
                ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "link":
                TextView text = (TextView) find(rest);
                // Clicks every clickable span in the text in order. The view's text must be a
                // Spanned, or the cast throws.
                for (ClickableSpan link : ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)) link.onClick(text);
                break;
            case "seek":
                // "seek 1 50" sets the second SeekBar (index 1) of the topmost window to 50.
                windows().get(0).stream().filter(v -> v instanceof SeekBar).skip(Integer.parseInt(words[1])).map(v -> (SeekBar) v)
                        .findFirst().get().setProgress(Integer.parseInt(words[2]));
                break;
            case "item":
                // Calls the listener for every item whose title equals rest, then dismisses the
                // menu whether or not anything matched.
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    if (rest.equals(String.valueOf(popup.getMenu().getItem(i).getTitle()))) {
                        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                    }
                }
                popup.dismiss();
                break;
            case "longpress":
                // Holds the touch at the map's centre for one second of looper time, longer than
                // the platform's long-press timeout, so the map sees a long press rather than a
                // tap.
                MapView map = top.findViewById(R.id.mapview);
                long down = SystemClock.uptimeMillis();
                map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
                break;
            case "back":
                top.onBackPressed();
                break;
            case "home":
                // Pauses and stops the top screen without finishing it. "return" restarts and
                // resumes it, so it expects a preceding "home".
                screens.peek().pause().stop();
                break;
            case "return":
                screens.peek().restart().resume();
                break;
            default:
                throw new IllegalArgumentException("Unknown tap " + tap);
        }
    }

    private String name(View view) {
        // Views with a resource id print as its entry name, for example "bOK". Views without one
        // print their class's simple name, for example "TextView".
        return view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
    }

    private String drawable(Drawable drawable) {
        // Uses the resource the drawable was created from when Robolectric recorded one, otherwise
        // the drawable's toString, which is "null" for null.
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id > 0 ? app.getResources().getResourceEntryName(id) : String.valueOf(drawable);
    }

    /** Prints the second, the screen on top, what its windows show (the map's markers too) and new toasts. */
    private void print(int second) {
        // Starts a line such as "[5 s] MainActivity".
        StringBuilder out = new StringBuilder("[" + second + " s] " + screens.peek().get().getClass().getSimpleName());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            Menu menu = popup.getMenu();
            out.append("\n  menu:");
            for (int i = 0; i < menu.size(); i++) out.append(" ").append(menu.getItem(i).getTitle()).append(menu.getItem(i).isChecked() ? " [x]" : "");
        }
        for (List<View> window : windows()) {
            out.append("\n  screen:");
            String map = "";
            for (View view : window) {
                // Text views are printed only when non-empty, and switches and checkboxes add [on]
                // or [off]. The else-if order means an ImageView subclass is printed as an image.
                if (view instanceof TextView && ((TextView) view).length() > 0) {
                    out.append(" ").append(name(view)).append("=\"").append(((TextView) view).getText()).append('"');
                    if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? "[on]" : "[off]");
                } else if (view instanceof ImageView) {
                    out.append(" ").append(name(view)).append("=").append(drawable(((ImageView) view).getDrawable()));
                } else if (view instanceof SeekBar) {
                    out.append(" SeekBar=").append(((SeekBar) view).getProgress());
                }
                // Any view with an id and a plain colour background also prints that colour as
                // eight hex digits of ARGB. For example, 0xFF00C000 prints as "[#FF00C000]".
                if (view.getId() > 0 && view.getBackground() instanceof ColorDrawable) {
                    out.append(String.format(" %s[#%08X]", name(view), ((ColorDrawable) view.getBackground()).getColor()));
                }
                // If a window holds more than one MapView, only the last one found is summarised,
                // after that window's views.
                if (view instanceof MapView) map = map((MapView) view);
            }
            out.append(map);
        }
        // Several toasts within one second show only the latest one's text.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast().replace('\n', ' '));
        }
        System.out.println(out);
    }

    private String map(MapView map) {
        // LinkedHashMap keeps the order of first appearance, and merge counts duplicates. For
        // example, two markers with the same first title line and label colour print once, with
        // =2.
        Map<String, Integer> markers = new LinkedHashMap<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                // Titled markers are keyed by their first title line and label colour. Untitled
                // markers are keyed by icon, position to five decimals and rotation.
                markers.merge(marker.getTitle() != null ? String.format("%s #%08X", marker.getTitle().split("\n")[0],
                        marker.getTextLabelForegroundColor()) : String.format("own %s %.5f,%.5f rotation %.0f", drawable(marker.getIcon()),
                        marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), marker.getRotation()), 1, Integer::sum);
            } else if (overlay instanceof Polyline) {
                // A polyline is keyed by its second point, so it needs at least two points.
                markers.merge("waypoint line to " + ((Polyline) overlay).getActualPoints().get(1).toDoubleString(), 1, Integer::sum);
            }
        }
        // For example: "map: Mapnik zoom 10.0 orientation 0 centre 54.90000,24.10000 markers
        // {...}".
        return String.format("\n  map: %s zoom %.1f orientation %.0f centre %.5f,%.5f markers %s", map.getTileProvider()
                .getTileSource().name(), map.getZoomLevelDouble(), map.getMapOrientation(), map.getMapCenter().getLatitude(),
                map.getMapCenter().getLongitude(), markers);
    }
}
