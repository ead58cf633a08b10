/*
 * Checks BgActivity from two sides. Pausing and resuming the map starts and stops it. A running
 * service also sends its first fix to the server, then leaves that report unchanged for the fixes
 * in the following seconds, and replaces it with a later fix. Reports are read from the server
 * under its class lock.
 */
package lt.telvovia.navigacija;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Map;

import server.StandInServer;

/** Background reporting while the map is paused. */
public class BgActivityTest extends AppTest {

    @Test
    public void pausedMapRunsServiceUntilResumedOrDestroyed() {
        prefs();
        ActivityController<MainActivity> main = launch();
        // Clears services started during launch and drains the recorded stops. The following
        // asserts then see only what pause, resume and destroy cause.
        shadowOf(app).clearStartedServices();
        while (shadowOf(app).getNextStoppedService() != null) continue;
        main.pause();
        assertEquals(BgActivity.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        main.resume();
        assertEquals(BgActivity.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        main.pause().stop().destroy();
        assertEquals(BgActivity.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static String reported() {
        synchronized (StandInServer.class) {
            // Reports are keyed by username, which is "jonas" from prefs(). The result stays null
            // until the first report arrives.
            Map<String, String> report = StandInServer.reports.get("jonas");
            return report == null ? null : String.join(" ", report.get("Lat"), report.get("Lon"), report.get("Altitude"),
                    report.get("Speed"), report.get("Name"), report.get("Avatar"));
        }
    }

    @Test
    public void sendsOneFixEveryTenSecondsAtSpeed() throws Exception {
        prefs("minLogSpeed", 10, "Avatar", 6);
        ServiceController<BgActivity> service = Robolectric.buildService(BgActivity.class).create().startCommand(0, 1);
        fix(54.95, 24.08, 300, 5, 90);
        waitFor(() -> reported() != null);
        // The name arrives with an underscore for its space, and the avatar is the 6 from prefs.
        assertEquals("54.95 24.08 300.0 5.0 Jonas_Pilotas 6", reported());
        // In looper time, the first report comes at about 1 s. The 30 m/s fix at about 2 s and the
        // 2 m/s fix at about 12 s leave it unchanged. The 30 m/s fix at about 23 s replaces it.
        fix(54.96, 24.09, 300, 30, 90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        fix(54.97, 24.10, 300, 2, 90);
        run(1000);
        assertEquals("54.95 24.08 300.0 5.0 Jonas_Pilotas 6", reported());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        fix(54.98, 24.11, 400, 30, 90);
        waitFor(() -> reported().startsWith("54.98 24.11 400.0"));
        service.destroy();
    }
}
