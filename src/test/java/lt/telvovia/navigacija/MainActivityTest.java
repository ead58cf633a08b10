/*
 * Tests MainActivity one feature at a time: the first-run redirect, fixes moving the own marker
 * and filling the info text, following, zoom buttons and auto zoom, layer cycling, the long-press
 * waypoint popup, distance and bearing maths, the menu, orientation and the one-second timer. Each
 * test writes settings with prefs() and launches. It then drives the screen through clicks,
 * synthetic touches and fix() and checks fields, views and map overlays.
 */
package lt.telvovia.navigacija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The map screen's own jobs. */
public class MainActivityTest extends AppTest {

    @Test
    public void firstRunOpensRules() {
        MainActivity main = launch().get();
        // With no prefs() call, FirstTime is not false, so launching redirects to the rules
        // screen.
        assertEquals(FirstTime.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fixMovesOwnMarkerAndFillsInfo() throws Exception {
        prefs("Avatar", 3, "minLogSpeed", 10, "MANOcolorV", 0xFF00C000, "followMe", true);
        MainActivity main = launch().get();
        MapView map = main.findViewById(R.id.mapview);
        fix(54.9, 24.1, 300, 30, 90);
        // Speed 30 m/s shows as 108 km/h (30 × 3.6).
        assertEquals("GPS V: 108 km/h  GPS Bearing: 90 Altitude: 300 m", ((TextView) main.findViewById(R.id.textViewInfo)).getText().toString());
        waitFor(() -> main.mLocation != null);
        assertEquals(R.drawable.ic_glider, shadowOf(main.mLocation.getIcon()).getCreatedFromResId());
        // Avatar 3 gives ic_glider, and the centre pixel shows the icon tinted with MANOcolorV.
        assertEquals(0xFF00C000, centre(main.mLocation.getIcon()));
        assertEquals(270, main.mLocation.getRotation(), 0);
        assertEquals(54.9, map.getMapCenter().getLatitude(), 1e-3);

        // After north-up, the map orientation becomes 270, the marker's rotation drops to 0 and
        // northDir is hidden.
        main.findViewById(R.id.northButton).performClick();
        assertEquals(270, map.getMapOrientation(), 0);
        assertEquals(0, main.mLocation.getRotation(), 0);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.northDir).getVisibility());

        fix(54.9, 24.1, 300, 1, 90);
        // At 1 m/s, below the minLogSpeed of 10 set here, the own icon becomes ic_walk.
        waitFor(() -> shadowOf(main.mLocation.getIcon()).getCreatedFromResId() == R.drawable.ic_walk);

        View myLocation = main.findViewById(R.id.myLocationButton);
        // A move on the map turns following off and shows the my-location button, and clicking
        // that button turns following back on and hides it.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
        assertFalse(main.followMe);
        assertEquals(View.VISIBLE, myLocation.getVisibility());
        myLocation.performClick();
        assertTrue(main.followMe);
        assertEquals(View.INVISIBLE, myLocation.getVisibility());
    }

    @Test
    public void zoomButtonsStepWithinBounds() {
        // Starting at zoom 4 with bounds 3..5 and a step of 1, two minus clicks stop at 3 and hide
        // minus. Three plus clicks go 4, 5, 5 and hide plus.
        prefs("zoom", 4f, "minZoom", 3, "maxZoom", 5, "ZoomZingsnis", 1f);
        MainActivity main = launch().get();
        MapView map = main.findViewById(R.id.mapview);
        View minus = main.findViewById(R.id.zoomMinusButton);
        View plus = main.findViewById(R.id.zoomPlusButton);
        TextView zoomInfo = main.findViewById(R.id.zoomInfo);
        assertTrue(shadowOf(minus).getOnClickListener() instanceof ButtonSetupClickListener);
        minus.performClick();
        minus.performClick();
        assertEquals(3, map.getZoomLevelDouble(), 0);
        assertEquals(View.INVISIBLE, minus.getVisibility());
        assertEquals("Zoom:3.0", zoomInfo.getText().toString());
        assertEquals(View.VISIBLE, zoomInfo.getVisibility());
        for (int i = 0; i < 3; i++) plus.performClick();
        assertEquals(5, map.getZoomLevelDouble(), 0);
        assertEquals(View.INVISIBLE, plus.getVisibility());
        assertEquals(View.VISIBLE, minus.getVisibility());
        // zoomInfo is hidden within 3 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, zoomInfo.getVisibility());
    }

    @Test
    public void layersCycleFourStyles() throws Exception {
        prefs();
        MainActivity main = launch().get();
        MapView map = main.findViewById(R.id.mapview);
        // Waits for the two Kyvi markers to load before cycling, since their presence is checked
        // on each press.
        waitFor(() -> markers(main, "Kyvi").size() == 2);
        // The map index is press % 4: 1 gives ESRIsat with markers, 2 Mapnik with a TilesOverlay
        // and no markers, 3 ESRIsat with a TilesOverlay and no markers, and 0 Mapnik with markers
        // again. Event and scale overlays stay throughout.
        String[] sources = {"ESRIsat", "Mapnik", "ESRIsat", "Mapnik"};
        for (int press = 1; press <= 4; press++) {
            main.findViewById(R.id.Layers).performClick();
            assertEquals(press % 4, main.map);
            assertEquals(sources[press - 1], map.getTileProvider().getTileSource().name());
            assertEquals(press % 4 < 2, !markers(main, "Kyvi").isEmpty());
            assertEquals(press % 4 >= 2, map.getOverlays().stream().anyMatch(o -> o instanceof TilesOverlay));
            assertTrue(map.getOverlays().stream().anyMatch(o -> o instanceof MapEventsOverlay));
            assertTrue(map.getOverlays().stream().anyMatch(o -> o instanceof ScaleBarOverlay));
        }
    }

    private PopupWindow longPress(MapView map) {
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        return shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void longPressSetsAndCancelClearsWaypoint() {
        prefs();
        MainActivity main = launch().get();
        MapView map = main.findViewById(R.id.mapview);
        TextView info = main.findViewById(R.id.textViewInfo);
        fix(54.9, 24.1, 300, 30, 0);
        PopupWindow popup = longPress(map);
        EditText lat = popup.getContentView().findViewById(R.id.wlat);
        assertEquals(map.getMapCenter().getLatitude(), Double.parseDouble(lat.getText().toString()), 1e-3);
        // With latitude empty, OK leaves the popup open and wayPLat at 200, the value it holds
        // with no waypoint set.
        lat.setText("");
        popup.getContentView().findViewById(R.id.bOK).performClick();
        assertTrue(popup.isShowing());
        assertEquals(200, main.wayPLat, 0);
        lat.setText("55.0");
        ((EditText) popup.getContentView().findViewById(R.id.wlon)).setText("24.1");
        popup.getContentView().findViewById(R.id.bOK).performClick();
        assertFalse(popup.isShowing());
        assertEquals(55.0, main.wayPLat, 1e-6);
        assertTrue(map.getOverlays().contains(main.wayPLine));
        fix(54.9, 24.1, 300, 30, 0);
        // 0.1° of latitude is about 11.12 km. At 30 m/s that is 11120 / 30 ≈ 371 s, shown as 6:10.
        // At speed 0 the time shows as "-".
        assertEquals("Distance: 11.12 km  Bearing: 0\nTime: 6:10 min:sec", info.getText().toString());
        fix(54.9, 24.1, 300, 0, 0);
        assertEquals("Distance: 11.12 km  Bearing: 0\nTime: - min:sec", info.getText().toString());

        // Tapping the info text grows it to 500 px and adds the GPS line, and tapping again
        // returns it to 170 px.
        info.performClick();
        assertEquals(500, info.getLayoutParams().height);
        fix(54.9, 24.1, 300, 30, 0);
        assertEquals("GPS V: 108 km/h  GPS Bearing: 0 Altitude: 300 m\nDistance: 11.12 km  Bearing: 0\nTime: 6:10 min:sec", info.getText().toString());
        info.performClick();
        assertEquals(170, info.getLayoutParams().height);

        longPress(map).getContentView().findViewById(R.id.bCancel).performClick();
        assertEquals(200, main.wayPLat, 0);
        assertFalse(map.getOverlays().contains(main.wayPLine));
    }

    @Test
    public void autoZoomFollowsWaypointDistance() {
        // The waypoint is 0.1° north, about 11.1 km away, and zoom stays at 10. At 54.98, d ≈ 2224
        // m gives 16 − 6/√4500 × √1724 ≈ 12.29. At about 222 m, zoom reaches maxZoom 16.
        prefs("AUTOzoomS", true, "wayPLat", 55.0f, "wayPLon", 24.1f, "zoom", 10f, "maxZoom", 16);
        MainActivity main = launch().get();
        MapView map = main.findViewById(R.id.mapview);
        fix(54.9, 24.1, 0, 30, 0);
        assertEquals(10, map.getZoomLevelDouble(), 1e-6);
        fix(54.98, 24.1, 0, 30, 0);
        assertEquals(16 - 6 / Math.sqrt(4500) * Math.sqrt(main.getDistance(55, 24.1, 54.98, 24.1) - 500), map.getZoomLevelDouble(), 1e-6);
        fix(54.998, 24.1, 0, 30, 0);
        assertEquals(16, map.getZoomLevelDouble(), 1e-6);
        // A manual zoom click switches auto zoom off.
        main.findViewById(R.id.zoomPlusButton).performClick();
        assertFalse(main.AUTOzoomS);
    }

    @Test
    public void distanceBearingAndBox() {
        prefs("warningDist", 2000);
        MainActivity main = launch().get();
        // One degree of latitude is about 111195 m. Due north gives a bearing of 0 and due west
        // gives 270.
        assertEquals(111195, main.getDistance(54, 24, 55, 24), 1);
        assertEquals(0, main.getBearing(54, 24, 55, 24), 1e-9);
        assertEquals(270, main.getBearing(54, 25, 54, 24), 0.5);
        Float[] east = MainActivity.movePoint(54, 24, 1000, 90);
        assertEquals(1000, main.getDistance(54, 24, east[0], east[1]), 1);
        main.Lat = 54;
        main.Lon = 24;
        // With warningDist 2000 around (54, 24), the box must reach at least 2100 m to the north
        // and to the west.
        main.mapBox();
        assertTrue(main.LatNorth >= MainActivity.movePoint(54, 24, 2100, 0)[0] - 1e-5);
        assertTrue(main.LonWest <= MainActivity.movePoint(54, 24, 2100, 270)[1] + 1e-5);
    }

    @Test
    public void menuOpensScreensAndTogglesChecks() {
        prefs();
        MainActivity main = launch().get();
        // Each title is chosen in a freshly opened menu. Two titles toggle checks and two open
        // screens.
        for (String title : new String[] {"AUTO zoom", "Switch", "Pagalba", "Nustatymai"}) {
            main.findViewById(R.id.Menu).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            for (int i = 0; i < menu.getMenu().size(); i++) {
                MenuItem item = menu.getMenu().getItem(i);
                if (title.equals(item.getTitle().toString())) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        assertTrue(main.AUTOzoomS);
        assertTrue(main.Bswitch);
        Set<String> opened = new HashSet<>();
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) opened.add(intent.getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList(Pagalba.class.getName(), Nustatymai.class.getName())), opened);
        main.findViewById(R.id.Menu).performClick();
        // Reopening the menu shows Switch checked.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.app_bar_switch).isChecked());
    }

    @Test
    public void formatTurnsScreen() {
        prefs("Format", 1);
        ActivityController<MainActivity> main = launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.get().getRequestedOrientation());
        // Format 1 asks for landscape and 0 for portrait, and the new value is read again on
        // resume.
        prefs("Format", 0);
        main.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.get().getRequestedOrientation());
    }

    @Test
    public void oneTimerTicksEachSecondAndStopsOnPause() throws Exception {
        prefs();
        long start = System.nanoTime();
        ActivityController<MainActivity> main = launch();
        run(3000);
        // Ticks cannot exceed the elapsed wall seconds. After pause, 1.5 s of running must add
        // none.
        assertTrue(main.get().tiks <= (System.nanoTime() - start) / 1e9);
        main.pause();
        long ticks = main.get().tiks;
        run(1500);
        assertEquals(ticks, main.get().tiks);
    }
}
