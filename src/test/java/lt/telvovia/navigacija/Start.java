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
import android.view.MenuItem;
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
 * time and prints each second what the screen shows. It starts the activities and the service that
 * the app starts. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private ServiceController<BgActivity> service;
    private int toasts;

    @Test
    public void start() throws Exception {
        try {
            StandInServer.start();
        } catch (BindException e) {
            System.out.println("  using the stand-in server that is already running");
        }
        String prefs = System.getProperty("prefs", "");
        if (!prefs.isEmpty()) {
            File dir = new File(app.getDataDir(), "shared_prefs");
            dir.mkdirs();
            Files.copy(Path.of(prefs), new File(dir, "mypref.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        LocationManager gps = app.getSystemService(LocationManager.class);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<String> fixes = Files.readAllLines(Path.of(System.getProperty("fixes")));
        String tapFile = System.getProperty("taps", "");
        List<String> taps = tapFile.isEmpty() ? new ArrayList<>() : Files.readAllLines(Path.of(tapFile));
        int seconds = Integer.getInteger("seconds", fixes.size() + 3);
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int second = 1; second <= seconds; second++) {
            if (second <= fixes.size() && !fixes.get(second - 1).isBlank()) {
                String[] f = fixes.get(second - 1).trim().split(";");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(f[0]));
                fix.setLongitude(Double.parseDouble(f[1]));
                fix.setAltitude(Double.parseDouble(f[2]));
                fix.setSpeed(Float.parseFloat(f[3]));
                fix.setBearing(Float.parseFloat(f[4]));
                fix.setTime(f.length > 5 ? Long.parseLong(f[5]) : System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(gps).simulateLocation(fix);
            }
            for (String tap : taps) {
                if (tap.startsWith(second + " ")) tap(tap.substring(tap.indexOf(' ') + 1).trim());
            }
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
        services();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("  opened outside the app: " + intent);
                continue;
            }
            ActivityController<? extends Activity> below = screens.peek();
            if (below != null) below.pause();
            services();
            screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup());
            if (below != null) below.stop();
            services();
        }
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) screens.peek().restart().resume();
            services();
        }
    }

    private void services() {
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            if (service != null) System.out.println("  service stopped: BgActivity");
            if (service != null) service.destroy();
            service = null;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(BgActivity.class, intent).create();
            service.startCommand(0, 1);
            System.out.println("  service started: BgActivity");
        }
    }

    /** The windows on top: a showing dialog, then a showing popup window, then the screen. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) roots.add(popup.getContentView());
        roots.add(screens.peek().get().getWindow().getDecorView());
        return roots;
    }

    private View find(String target) {
        for (View root : windows()) {
            View found = find(root, target);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("No view " + target);
    }

    private View find(View view, String target) {
        if (view.isShown() && (target.equals(name(view)) || view instanceof TextView && target.equals(((TextView) view).getText().toString())
                || target.equals(String.valueOf(view.getContentDescription())))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), target);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** One tap of the user: click, text, link, seek, item, longpress, back, home, return. */
    private void tap(String tap) {
        System.out.println("  tap: " + tap);
        String[] words = tap.split(" ", 3);
        String rest = tap.substring(words[0].length()).trim();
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
                for (ClickableSpan link : ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)) link.onClick(text);
                break;
            case "seek":
                List<View> bars = new ArrayList<>();
                collect(windows().get(0), SeekBar.class, bars);
                ((SeekBar) bars.get(Integer.parseInt(words[1]))).setProgress(Integer.parseInt(words[2]));
                break;
            case "item":
                PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                for (int i = 0; i < menu.getMenu().size(); i++) {
                    MenuItem item = menu.getMenu().getItem(i);
                    if (rest.equals(item.getTitle().toString())) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                }
                menu.dismiss();
                break;
            case "longpress":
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
                screens.peek().pause().stop();
                break;
            case "return":
                screens.peek().restart().resume();
                break;
            default:
                throw new IllegalArgumentException("Unknown tap " + tap);
        }
    }

    private static void collect(View view, Class<?> type, List<View> into) {
        if (type.isInstance(view) && view.isShown()) into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, into);
        }
    }

    private String name(View view) {
        return view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
    }

    private String drawable(Drawable drawable) {
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id > 0 ? app.getResources().getResourceEntryName(id) : String.valueOf(drawable);
    }

    /** Prints the second, the screen on top, what its windows show, the map's markers and new toasts. */
    private void print(int second) {
        StringBuilder out = new StringBuilder("[" + second + " s] " + screens.peek().get().getClass().getSimpleName());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        if (menu != null && shadowOf(menu).isShowing()) {
            out.append("\n  menu:");
            for (int i = 0; i < menu.getMenu().size(); i++) {
                MenuItem item = menu.getMenu().getItem(i);
                out.append(" ").append(item.getTitle()).append(item.isChecked() ? " [x]" : "");
            }
        }
        for (View root : windows()) {
            List<View> views = new ArrayList<>();
            collect(root, View.class, views);
            out.append("\n  screen:");
            for (View view : views) {
                if (view instanceof TextView && ((TextView) view).length() > 0) {
                    out.append(" ").append(name(view)).append("=\"").append(((TextView) view).getText()).append('"');
                    if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? "[on]" : "[off]");
                } else if (view instanceof ImageView) {
                    out.append(" ").append(name(view)).append("=").append(drawable(((ImageView) view).getDrawable()));
                } else if (view instanceof SeekBar) {
                    out.append(" SeekBar=").append(((SeekBar) view).getProgress());
                }
                if (view.getId() > 0 && view.getBackground() instanceof ColorDrawable) {
                    out.append(String.format(" %s[#%08X]", name(view), ((ColorDrawable) view.getBackground()).getColor()));
                }
            }
            for (View view : views) {
                if (view instanceof MapView) out.append(map((MapView) view));
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast().replace('\n', ' '));
        }
        System.out.println(out);
    }

    private String map(MapView map) {
        Map<String, Integer> markers = new LinkedHashMap<>();
        for (Overlay overlay : map.getOverlays()) {
            String text = null;
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                text = marker.getTitle() != null ? marker.getTitle().split("\n")[0]
                        : String.format("own %s %.5f,%.5f rotation %.0f", drawable(marker.getIcon()),
                        marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), marker.getRotation());
            } else if (overlay instanceof Polyline) {
                text = "waypoint line to " + ((Polyline) overlay).getActualPoints().get(1).toDoubleString();
            }
            if (text != null) markers.merge(text, 1, Integer::sum);
        }
        return String.format("\n  map: zoom %.1f orientation %.0f centre %.5f,%.5f markers %s", map.getZoomLevelDouble(),
                map.getMapOrientation(), map.getMapCenter().getLatitude(), map.getMapCenter().getLongitude(), markers);
    }
}
