/*
 * Tests the chat screen against the server. Other users' messages are seeded through HTTP GETs.
 * The screen is opened by clicking Mail on the map and building the activity that click started.
 * Checks read the rendered rows, the server's stored messages, saved settings and toasts. Two
 * tests stop the server to reach failure paths and restart it in finally, so later tests find it
 * running.
 */
package lt.telvovia.navigacija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** Chat, opened from the map's Mail button, against the stand-in server. */
public class ChatActivityTest extends AppTest {

    /**
     * Robolectric only records the intent that the click starts, so the test builds ChatActivity
     * from that intent itself.
     */
    private ActivityController<ChatActivity> chat() {
        MainActivity main = launch().get();
        main.findViewById(R.id.Mail).performClick();
        return open(ChatActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Values go into the query string unescaped, so seeded texts use underscores for spaces. The
     * list later shows "Labas_visiems" as "Labas visiems".
     */
    private static void message(String user, String text, int avatar, String name) throws Exception {
        get("https://navigacija.example/api/addmsg.php?Username=" + user + "&Password=x&Message=" + text + "&Avatar=" + avatar + "&Name=" + name);
    }

    @Test
    public void listsOwnAndOthersMessages() throws Exception {
        prefs();
        message("petras", "Labas_visiems", 3, "Petras_P");
        message("jonas", "Sveiki", 0, "Jonas");
        message("ona", "Skrendu", 5, "Ona");
        ActivityController<ChatActivity> chat = chat();
        ListView list = chat.get().findViewById(R.id.messages_view);
        // Waits for both the adapter count and the laid-out rows, because rows are checked as
        // child views.
        waitFor(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
        View others = list.getChildAt(0);
        assertEquals("Labas visiems", ((TextView) others.findViewById(R.id.message_body)).getText().toString());
        assertEquals("Petras P", ((TextView) others.findViewById(R.id.name)).getText().toString());
        // Avatar 3 maps to ic_glider and avatar 5 to ic_paraglider in MessageAdapter's table.
        assertEquals(R.drawable.ic_glider, image(others.findViewById(R.id.avatar)));
        View own = list.getChildAt(1);
        // jonas is the current user, so his row uses my_message and has no avatar view.
        assertNull(own.findViewById(R.id.avatar));
        assertEquals("Sveiki", ((TextView) own.findViewById(R.id.message_body)).getText().toString());
        assertEquals(R.drawable.ic_paraglider, image((ImageView) list.getChildAt(2).findViewById(R.id.avatar)));
        assertEquals(2, list.getLastVisiblePosition());
        chat.pause();
        // After three messages, pausing saves 3 as both current_id and last_id.
        assertEquals(3, saved().getInt("current_id", 0));
        assertEquals(3, saved().getInt("last_id", 0));
    }

    @Test
    public void sendsTextButNotEmptyOne() throws Exception {
        prefs("Avatar", 4);
        ChatActivity chat = chat().get();
        EditText text = chat.findViewById(R.id.editText);
        // The send button is taken as the second child of the text field's parent rather than by
        // id.
        View send = ((ViewGroup) text.getParent()).getChildAt(1);
        text.setText("Labas; ~kaip?");
        send.performClick();
        assertEquals("", text.getText().toString());
        ListView list = chat.findViewById(R.id.messages_view);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The server record begins user;text;avatar;name;. In the text, ";" became ":", the space
        // became "_" and "~" became "-", so "Labas; ~kaip?" is stored as "Labas:_-kaip?".
        assertTrue(StandInServer.messages.get(0).startsWith("jonas;Labas:_-kaip?;4;Jonas Pilotas;"));
        // A click with the field already emptied must not send, so the count stays at 1 after a
        // second.
        send.performClick();
        run(1000);
        assertEquals(1, StandInServer.messages.size());

        StandInServer.stop();
        try {
            text.setText("Ar girdi?");
            send.performClick();
            waitFor(() -> ShadowToast.showedToast("Nepavyko išsiųsti žinutės,\nnėra arba blogas interneto ryšys "));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void rowsThatFailToArriveAreAskedForAgain() throws Exception {
        prefs();
        message("petras", "Labas", 3, "Petras");
        ChatActivity chat = chat().get();
        // Waits until the screen has learned the new id, so the row request that follows fails
        // once the server stops and the toast appears.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(chat, "gotNewId"));
        StandInServer.stop();
        try {
            waitFor(() -> ShadowToast.showedToast("Negauta msg eilute"));
        } finally {
            StandInServer.start();
        }
        ((EditText) chat.findViewById(R.id.editText)).setText("Ar girdi?");
        // After the restart, sending a message leaves the list holding both the missed row and the
        // new one.
        chat.sendMessage(null);
        ListView list = chat.findViewById(R.id.messages_view);
        waitFor(() -> list.getAdapter().getCount() == 2);
    }
}
