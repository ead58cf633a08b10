/*
 * Drives the app's screens under Robolectric: the first-run rules, the settings screen's loading,
 * its saving on pause and its checks on ok, the colour swatch, the help links and the location
 * permission flow. Each test seeds stored preferences through prefs, opens activities with launch
 * or open, and checks results through saved() preferences and through the toasts, dialogs and
 * started intents that Robolectric records. Values are typed before pause or ok because those are
 * the moments the screen saves, and the main looper is idled where a click or a selection posts
 * work. Permission answers are fed by hand into MainActivity.onRequestPermissionsResult, with the
 * rationale flag set before each answer, so AskPermission chooses between the denied callback, the
 * rationale dialog and the settings dialog.
 */
package lt.telvovia.navigacija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rules, settings, help and permissions. */
public class ScreensTest extends AppTest {

    /**
     * Casts without a check, so an id that names a view other than a TextView throws
     * ClassCastException, and an id that is absent throws NullPointerException.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Writes straight into the field. The value reaches stored preferences only when the screen
     * saves, which the tests trigger with pause or with the ok button.
     */
    private static void type(ActivityController<Nustatymai> screen, int id, String text) {
        ((EditText) screen.get().findViewById(id)).setText(text);
    }

    @Test
    public void rulesThenSettingsUntilNamed() {
        ActivityController<MainActivity> main = launch();
        // Opens the activity from the intent that main started, so the first activity main starts
        // must be FirstTime, which happens when no preferences are seeded.
        FirstTime rules = open(FirstTime.class, shadowOf(main.get()).getNextStartedActivity()).get();
        rules.findViewById(R.id.sutinku).performClick();
        assertTrue(rules.isFinishing());
        // The default of true makes this check fail unless accepting actually wrote false.
        assertFalse(saved().getBoolean("FirstTime", true));
        // Pausing and resuming reruns main's start-up checks: with the rules accepted but no user
        // saved, main now starts the settings screen.
        main.pause().resume();
        assertEquals(Nustatymai.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // Seeding the default profile is enough to stop main sending the user to settings on the
        // next resume.
        prefs();
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void settingsShowSavedValuesAndSaveOnPause() {
        // Arguments are key and value pairs. Keys that are not passed here, such as Name and
        // AutoZoomAtstumas, still show values in the assertion below ("Jonas Pilotas" and 5000).
        prefs("switchogn", true, "warningDist", 2500, "Avatar", 4, "Format", 1, "ZoomZingsnis", 0.5f);
        ActivityController<Nustatymai> settings = open(Nustatymai.class, null);
        View screen = settings.get().getWindow().getDecorView();
        assertTrue(((Switch) screen.findViewById(R.id.switch_ogn)).isChecked());
        // Joining four field texts into one string compares them in a single assertion, so a
        // failure shows all four at once.
        assertEquals("2500 Jonas Pilotas 0.5 5000", String.join(" ", text(screen, R.id.warningDist), text(screen, R.id.Name),
                text(screen, R.id.ZoomZingsnis), text(screen, R.id.AutoZoomAtstumas)));
        // Stored Avatar 4 selects spinner position 4, so the stored number is the position itself.
        assertEquals(4, ((Spinner) screen.findViewById(R.id.avatar_spinner)).getSelectedItemPosition());
        ((Spinner) screen.findViewById(R.id.format_spinner)).setSelection(0);
        ((Switch) screen.findViewById(R.id.switch_adsb)).setChecked(true);
        type(settings, R.id.Username, "petras");
        type(settings, R.id.NerodytiJeiguDaugiau, "1500");
        type(settings, R.id.warningDist, "");
        // Lets the work posted by the spinner and switch changes run before pause saves.
        shadowOf(Looper.getMainLooper()).idle();
        settings.pause();
        assertEquals(0, saved().getInt("Format", -1));
        assertEquals(4, saved().getInt("Avatar", -1));
        assertTrue(saved().getBoolean("switchadsb", false));
        assertEquals("petras", saved().getString("Username", ""));
        assertEquals(1500, saved().getInt("NerodytiJeiguDaugiau", 0));
        // minLogSpeed was never typed, yet 10 is stored, so the save writes every field, including
        // those left at the screen's own value.
        assertEquals(10, saved().getInt("minLogSpeed", 0));
        // The warningDist field was emptied, yet 2500 stays, so an empty field keeps the stored
        // value rather than saving 0 or failing to parse.
        assertEquals(2500, saved().getInt("warningDist", 0));
    }

    @Test
    public void okRefusesEmptyNameAndMinZoomNotBelowMax() {
        prefs();
        ActivityController<Nustatymai> settings = open(Nustatymai.class, null);
        View ok = settings.get().findViewById(R.id.ok);
        // Emptying only the password is enough to make ok refuse with the toast.
        type(settings, R.id.Password, "");
        ok.performClick();
        assertEquals("Vardas, Vartotojas ir Slaptažodis negali būti tušti !", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.get().isFinishing());
        type(settings, R.id.Password, "x");
        // Equal MIN and MAX zoom (12 and 12) are refused, so MAX must be strictly greater.
        type(settings, R.id.minZoom, "12");
        type(settings, R.id.maxZoom, "12");
        ok.performClick();
        assertEquals("MAX zoom turi būti daugiau už MIN zoom", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.get().isFinishing());
        type(settings, R.id.minZoom, ""); // an emptied MIN keeps the stored one (else 2)
        type(settings, R.id.maxZoom, "13");
        // With MIN emptied, the stored minimum is compared against 13 and passes, so ok finishes
        // the screen.
        ok.performClick();
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void saveClampsValues() {
        prefs();
        ActivityController<Nustatymai> settings = open(Nustatymai.class, null);
        int[] fields = {R.id.update_interval, R.id.minZoom, R.id.maxZoom, R.id.MaxAutoZoomAtstumas, R.id.ZoomZingsnis};
        // Each row is one round of typed values for the five fields, in field order. The matching
        // entry in stored is what pause must save. Round one traces 3 to 5, 1 to 3, 20 to 18, 6000
        // to 4999 and 2 to 1.0. Round two keeps 8, 4, 17 and 400 but turns a zoom step of 0 into
        // 0.1. Round three keeps 0.5.
        String[][] typed = {{"3", "1", "20", "6000", "2"}, {"8", "4", "17", "400", "0"}, {"8", "4", "17", "400", "0.5"}};
        String[] stored = {"5 3 18 4999 1.0", "8 4 17 400 0.1", "8 4 17 400 0.5"};
        for (int i = 0; i < typed.length; i++) {
            for (int f = 0; f < fields.length; f++) type(settings, fields[f], typed[i][f]);
            // Pause saves, and resume reloads the fields. Every round types all five fields again,
            // so what resume puts back does not affect the next round.
            settings.pause().resume();
            // The zoom step is read as a float, so Java prints it as "1.0" and not "1".
            assertEquals(stored[i], saved().getInt("updateInterval", 0) + " " + saved().getInt("minZoom", 0) + " "
                    + saved().getInt("maxZoom", 0) + " " + saved().getInt("MaxAutoZoomAtstumas", 0) + " " + saved().getFloat("ZoomZingsnis", 0));
        }
    }

    @Test
    public void swatchOpensPickerAndChosenColourIsSaved() {
        prefs("OGNcolorV", 0xFF102030);
        ActivityController<Nustatymai> settings = open(Nustatymai.class, null);
        View swatch = settings.get().findViewById(R.id.OGNcolor);
        assertEquals(0xFF102030, ((ColorDrawable) swatch.getBackground()).getColor());
        swatch.performClick();
        // The dialog's content frame holds the picker's vertical layout. Its children 0 to 2 are
        // the red, green and blue sliders, and child 3 is the select button.
        ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // These are the red, green and blue bytes of 0xFF102030, so each slider must start at the
        // saved colour.
        int[] start = {0x10, 0x20, 0x30};
        int[] chosen = {0xC0, 0x40, 0x00};
        for (int i = 0; i < 3; i++) {
            SeekBar slider = (SeekBar) picker.getChildAt(i);
            assertEquals(start[i], slider.getProgress());
            slider.setProgress(chosen[i]);
        }
        picker.getChildAt(3).performClick();
        // The dialog closes on select, so the app turned on auto close for the picker.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Sliders at 0xC0, 0x40 and 0x00 give the opaque colour 0xFFC04000, which the callback
        // puts on the swatch at once.
        assertEquals(0xFFC04000, ((ColorDrawable) swatch.getBackground()).getColor());
        settings.pause();
        assertEquals(0xFFC04000, saved().getInt("OGNcolorV", 0));
    }

    @Test
    public void helpLinksRespondAndUpGoesBack() {
        Pagalba help = open(Pagalba.class, null).get();
        assertEquals("Pagalba", ((Toolbar) help.findViewById(R.id.my_toolbar)).getTitle());
        for (int id : new int[] {R.id.activity_main_link, R.id.activity_main_link2, R.id.activity_main_link3}) {
            TextView text = help.findViewById(id);
            assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
            ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop
            // checks only its own link's intent.
            assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
        }
        // The toolbar's up item finishes the help screen.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    private static void answer(MainActivity main, ShadowActivity.PermissionsRequest request) {
        // Reports a denial straight to the activity, as the system would. The single-entry result
        // array matches the single permission that the test expects to be requested.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void permissionAnswersReachCallbacksAndDialogs() {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        shadowOf(app).denyPermissions(fine);
        prefs();
        ActivityController<MainActivity> main = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(fine, String.join(",", asked.requestedPermissions));
        // The rationale flag is set before answering, so this denial counts as one the system may
        // ask about again, and the denied callback shows its toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(fine, true);
        answer(main.get(), asked);
        assertTrue(ShadowToast.showedToast("Permissions Denied."));

        main.pause().resume();
        // On resume, the app asks again. Because a rationale is now wanted, its explanation dialog
        // appears instead of a system request.
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(main.get()).getLastRequestedPermission();
        // Agreeing in the dialog launches a fresh request, so it must be a different object from
        // the first.
        assertTrue(again != asked);
        // With the rationale flag cleared, the next denial counts as refused for good, and the app
        // shows its settings dialog instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(fine, false);
        answer(main.get(), again);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings != rationale);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // Agreeing opens this app's details page in system settings, addressed by a package URI
        // built from the app's package name.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:lt.telvovia.navigacija", opened.getAction() + " " + opened.getDataString());

        // Once the permission is held, resume calls back as granted at once, with no new request
        // and no new dialog, which the identity checks below confirm.
        shadowOf(app).grantPermissions(fine);
        main.pause().resume();
        assertTrue(shadowOf(main.get()).getLastRequestedPermission() == again);
        assertTrue(ShadowDialog.getLatestDialog() == settings);
    }
}
