/*
 * Checks the app's network work against server.StandInServer: airfield download and its markers,
 * position reports and the mail icon, and traffic from the ANBO, OGN and ADS-B sources. Each test
 * seeds preferences and launches MainActivity. Most then feed a location with fix(lat, lon,
 * altitude, speed, bearing) and poll with waitFor, because the results arrive from background
 * requests. Tests that stop the shared server restart it in a finally block, so later tests find
 * it running. Some assertions read MainActivity fields directly: tiks, mANBOs, NetErrorANBO,
 * NetErrorOGN and currentUpdateInterval.
 */
package lt.telvovia.navigacija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import server.StandInServer;

/** Airfields, position reporting and traffic, against the stand-in server. */
public class ServerJobsTest extends AppTest {
    /**
     * The base for the update.php calls that report() makes to seed other users' positions before
     * the app starts.
     */
    private static final String SERVER = "https://tracking-server.example/api/";

    @Test
    public void airfieldsAreSavedAndDrawn() throws Exception {
        prefs();
        MainActivity main = launch().get();
        waitFor(() -> markers(main, "Pociūnai").size() == 2);
        // The file the app stores must match the server's airfield data exactly as text.
        assertEquals(Files.readString(Path.of("stubs/airfield.data")),
                Files.readString(new File(app.getExternalFilesDir(null), "airfield.data").toPath()));
        Marker grass = markers(main, "Pociūnai").get(0);
        assertEquals("Pociūnai\nŽolė 1000 m", grass.getTitle());
        // The three airfields each get a different icon resource: airfield_g, airfield_a and
        // airfield_c.
        assertEquals(R.drawable.airfield_g, shadowOf(grass.getIcon()).getCreatedFromResId());
        assertEquals(360 - 170, grass.getRotation(), 0);
        assertEquals(R.drawable.airfield_a, shadowOf(markers(main, "Kyviškės").get(0).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.airfield_c, shadowOf(markers(main, "S. Dariaus").get(0).getIcon()).getCreatedFromResId());
    }

    @Test
    public void airfieldsWithServerDownShowTheSign() throws Exception {
        // Stopped before launch, so the first airfield download fails.
        StandInServer.stop();
        try {
            prefs();
            ActivityController<MainActivity> main = launch();
            main.pause(); // the map's ticks hide the sign again while no traffic source fails
            waitFor(() -> ShadowToast.showedToast("Nepavyksta atsisiųsti airfield.data"));
            assertEquals(View.VISIBLE, main.get().findViewById(R.id.noServer).getVisibility());
        } finally {
            // Restarted even when an assertion fails, because the server is shared by every test.
            StandInServer.start();
        }
    }

    @Test
    public void airfieldsArrivingAfterTheMapIsDestroyed() throws Exception {
        prefs();
        synchronized (StandInServer.class) { // the server answers once the map is gone
            launch().pause().stop().destroy();
        }
        // The test passes only if an answer arriving after destroy still finishes its work and
        // shows the toast, instead of being lost or throwing.
        waitFor(() -> ShadowToast.showedToast("Gautas naujas airfield.data"));
    }

    @Test
    public void reportsAtSpeedAndMailShowsNewMessage() throws Exception {
        // minLogSpeed 10 sets the speed threshold the fix below is compared against. A message
        // from petras is added before launch, so the mail check has something to find.
        prefs("minLogSpeed", 10, "Avatar", 2);
        get("https://navigacija.example/api/addmsg.php?Username=petras&Password=x&Message=Labas&Avatar=3&Name=Petras");
        MainActivity main = launch().get();
        // A speed of 30 is at or above minLogSpeed 10, so the position is reported under the
        // profile's username, jonas.
        fix(54.95, 24.08, 300, 30, 90);
        waitFor(() -> StandInServer.reports.containsKey("jonas"));
        Map<String, String> report = StandInServer.reports.get("jonas");
        // The values come back as sent text: altitude 300 becomes "300.0", and the space in the
        // name is sent as an underscore.
        assertEquals("54.95 24.08 300.0 90.0 30.0 Jonas_Pilotas 2", String.join(" ", report.get("Lat"), report.get("Lon"),
                report.get("Altitude"), report.get("Bearing"), report.get("Speed"), report.get("Name"), report.get("Avatar")));
        waitFor(() -> image(main.findViewById(R.id.Mail)) == R.drawable.ic_new_mail);
    }

    @Test
    public void belowMinLogSpeedOnlyAsksForLastMessage() throws Exception {
        prefs("minLogSpeed", 10, "current_id", 1);
        get("https://navigacija.example/api/addmsg.php?Username=petras&Password=x&Message=Labas&Avatar=3&Name=Petras");
        MainActivity main = launch().get();
        ImageView mail = main.findViewById(R.id.Mail);
        // A speed of 1 is below 10, so no position report is expected.
        fix(54.95, 24.08, 300, 1, 90);
        // Waiting for three ticks gives the app several update cycles in which a report could have
        // been sent.
        waitFor(() -> main.tiks >= 3);
        assertFalse(StandInServer.reports.containsKey("jonas"));
        // petras's first message is already on the server, yet with current_id 1 seeded the icon
        // stays plain. Only the second message, added afterwards, turns it to ic_new_mail.
        assertEquals(R.drawable.ic_mail, image(mail));
        get("https://navigacija.example/api/addmsg.php?Username=petras&Password=x&Message=Ar_girdi&Avatar=3&Name=Petras");
        waitFor(() -> image(mail) == R.drawable.ic_new_mail);
    }

    @Test
    public void noMessagesAndNoTrafficAnswersLeaveTheMapClear() throws Exception {
        prefs("minLogSpeed", 10, "switchANBO", true);
        MainActivity main = launch().get();
        fix(54.95, 24.08, 300, 1, 90);
        // With ANBO on but no users reported, three ticks pass without markers, error counts or
        // the sign, so an empty answer is not treated as a failure.
        waitFor(() -> main.tiks >= 3);
        assertEquals(R.drawable.ic_mail, image(main.findViewById(R.id.Mail)));
        assertTrue(main.mANBOs.isEmpty());
        assertEquals(0, main.NetErrorANBO);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.noServer).getVisibility());
    }

    /**
     * Seeds a position for user, timestamped age milliseconds in the past, just beside the test's
     * own fix.
     */
    private static void report(String user, long age, int avatar) throws Exception {
        get(SERVER + "update.php?Username=" + user + "&Password=x&Lat=54.951&Lon=24.081&Altitude=500&Bearing=90&Speed=30&Time="
                + (System.currentTimeMillis() - age) + "&Name=" + user + "&Avatar=" + avatar);
    }

    @Test
    public void anboShowsOtherUsersByAge() throws Exception {
        prefs("switchANBO", true, "minLogSpeed", 10, "ANBOcolorV", 0xFF0000C0);
        report("petras", 0, 3);
        // The ages are 120000 ms (2 minutes) and 400000 ms (6 minutes 40 seconds). Below, the
        // first is drawn grey and the second is not drawn at all.
        report("senas", 120000, 4);
        report("vaiduoklis", 400000, 1);
        // jonas is the app's own username, so this report must not appear as other traffic.
        report("jonas", 0, 0);
        MainActivity main = launch().get();
        fix(54.95, 24.08, 300, 1, 0);
        // Each shown user gets three markers that share a title.
        waitFor(() -> markers(main, "Reg: petras").size() == 3);
        List<Marker> petras = markers(main, "Reg: petras");
        assertEquals(0xFF0000C0, centre(petras.get(0).getIcon()));
        assertEquals(0xFF0000C0, petras.get(1).getTextLabelForegroundColor());
        // The reported bearing is 90, and the marker is rotated 360 - 90 = 270.
        assertEquals(270, petras.get(0).getRotation(), 0);
        assertEquals(0xFF707070, centre(markers(main, "Reg: senas").get(0).getIcon()));
        assertEquals(0xFF707070, markers(main, "Reg: senas").get(2).getTextLabelForegroundColor());
        assertTrue(markers(main, "Reg: vaiduoklis").isEmpty());
        assertTrue(markers(main, "Reg: jonas").isEmpty());
    }

    @Test
    public void ognAndAdsbTrafficWithFilters() throws Exception {
        prefs("warningDist", 5000, "switchogn", true, "switchadsb", true, "OGNcolorV", 0xFF113355, "ADSBcolorV", 0xFF664422);
        MainActivity main = launch().get();
        fix(54.95, 24.08, 300, 30, 0);
        waitFor(() -> markers(main, "Reg: LY-GAB").size() == 3 && markers(main, "Reg: BT341").size() == 3);
        List<Marker> glider = markers(main, "Reg: LY-GAB");
        assertTrue(glider.get(0).getTitle().startsWith("Reg: LY-GAB\nGPS speed: 90 km/h\nAltitude: 600 m"));
        assertEquals(R.drawable.airplane_ogn, shadowOf(glider.get(0).getIcon()).getCreatedFromResId());
        assertEquals(360 - 45, glider.get(0).getRotation(), 0);
        assertEquals(0xFF113355, glider.get(1).getTextLabelForegroundColor());
        List<Marker> plane = markers(main, "Reg: LY-BFK");
        assertTrue(plane.get(0).getTitle().startsWith("Reg: LY-BFK\nGPS speed: 203 km/h\nAltitude: 609 m"));
        assertEquals(R.drawable.airplane_fr24, shadowOf(plane.get(0).getIcon()).getCreatedFromResId());
        assertEquals(0xFF664422, plane.get(2).getTextLabelForegroundColor());
        // These registrations are in the server's traffic data, but the filters must leave them
        // without markers.
        for (String hidden : new String[] {"LY-STOV", "LY-SLEP", "LY-SENA", "LY-AUKS", "LY-ZEME"}) {
            assertTrue(hidden, markers(main, "Reg: " + hidden).isEmpty());
        }
    }

    @Test
    public void trafficServerDownShowsSignAndSlowsTicks() throws Exception {
        prefs("switchogn", true);
        MainActivity main = launch().get();
        // Stopped after launch, so the traffic requests that follow the fix fail.
        StandInServer.stop();
        try {
            fix(54.95, 24.08, 300, 30, 0);
            waitFor(() -> main.NetErrorOGN > 0);
            assertTrue(ShadowToast.showedToast("Problemos su OGNs serveriu"));
            // After the OGN failure, the tick interval is raised to 15.
            assertEquals(15, main.currentUpdateInterval);
            waitFor(() -> main.findViewById(R.id.noServer).getVisibility() == View.VISIBLE);
        } finally {
            StandInServer.start();
        }
    }
}
