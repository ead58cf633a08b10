/*
 * Chat screen that polls the server for new messages and posts new ones. A one-second timer drives
 * a small state machine on the UI thread. When needNewId is set, it asks for the newest message
 * id; the reply sets last_id and gotNewId, and the next tick fetches the rows from current_id+1 to
 * last_id and advances current_id. needNewId is set again every 15 ticks, after a failed id
 * request and after a successful send. Replies are plain text split on '~' and ';', so outgoing
 * text is escaped before sending.
 */
package lt.telvovia.navigacija;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.util.Timer;
import java.util.TimerTask;

public class ChatActivity extends AppCompatActivity {

    private EditText editText;
    private MessageAdapter messageAdapter;
    private ListView messagesView;
    private String myName;
    private String myUsername;
    private String myPassword;
    /**
     * Highest message id already requested. Rows after it are fetched next.
     */
    private int current_id;
    /**
     * Newest id reported by the server, used as the upper bound of the next row request.
     */
    private int last_id;
    /**
     * needNewId asks the timer for a last-id request, and gotNewId marks that its reply arrived.
     * Starting true makes the first tick fetch the id.
     */
    private boolean needNewId = true;
    private boolean gotNewId = false;
    private long tiks = 0;
    private int myAvatar;
    private Timer timer;
    SharedPreferences sharedpreferences;
    int ConnectTimeout = 6000;
    int ResponseTimeout = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle("Chat");
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editText = findViewById(R.id.editText);
        messageAdapter = new MessageAdapter(this);
        messagesView = findViewById(R.id.messages_view);
        messagesView.setAdapter(messageAdapter);
        readIni();
        // Runs after readIni, so the stored current_id is replaced with 0. Every message from id 1
        // up is fetched again each time the screen opens.
        showSavedMsg();
        startTimer();
    }

    private void showSavedMsg() {
        current_id = 0;
    }

    public void sendMessage(View view) {
        String messagetxt = editText.getText().toString();
        // Empty input is not sent. The field is cleared as soon as the request starts, not after
        // it succeeds.
        if (messagetxt.length() > 0) {
             sendMessageToServer(myUsername,myPassword, messagetxt,myAvatar,myName);
            editText.getText().clear();
        }
    }

    public void showMessage(final Message message) {
        messageAdapter.add(message);
        // Scrolls the list to the newest row.
        messagesView.setSelection(messageAdapter.getCount() - 1);
    }

    private void getLastMessageId() {
        AndroidHttpClient httpClient = new AndroidHttpClient("https://navigacija.example/api/get_last_msg_nr.php");
        httpClient.setMaxRetries(1);
        ParameterMap params = httpClient.newParams();
        httpClient.get("", params, new AsyncCallback() {
            @Override
            public void onComplete(HttpResponse httpResponse) {
                String res = httpResponse.getBodyAsString();
                // A body of exactly "last;" means there are no messages. Otherwise the id is the
                // second ';'-separated field, so "last;42" gives 42.
                if(res.equals("last;")) last_id=0;
                else {
                    String[] gabalai = res.split(";");
                    last_id = Integer.parseInt(gabalai[1]);
                }
                // The next timer tick picks this up and requests the rows.
                gotNewId=true;
            }
            @Override
            public void onError(Exception e) {
                Toast.makeText(getApplicationContext(), "Negautas last_id", Toast.LENGTH_LONG).show();
                // Sets the request up again for the next tick.
                needNewId = true;
            }});
    }
    
    private void getMsgRows() {
        // The timer moves current_id forward right after this call returns. The old value is kept
        // here so it can be restored on failure.
        final int fetchedTo = current_id;
        AndroidHttpClient httpClient = new AndroidHttpClient("https://navigacija.example/api/get_msg_rows.php");
        httpClient.setMaxRetries(1);
        ParameterMap params = httpClient.newParams()
                .add("First", String.valueOf(current_id+1))
                .add("Last", String.valueOf(last_id))
                ;
        httpClient.get("", params, new AsyncCallback() {
            @Override
            public void onComplete(HttpResponse httpResponse) {
                // Rows are separated by '~', and the piece before the first '~' is skipped. Within
                // a row, the ';' fields are: 1 username, 2 text, 3 avatar, 4 name, 5 time.
                String[] zinutes=httpResponse.getBodyAsString().split("~");
                if (zinutes.length>1) {
                    for (int i = 1; i < zinutes.length; i++) {
                        String[] gabalai = zinutes[i].split(";");
                        // Underscores become spaces again, so an underscore a user typed also
                        // shows as a space. A row counts as the user's own when its username
                        // equals myUsername.
                        String NameBody=gabalai[4].replace("_"," ");
                        String MessageBody=gabalai[2].replace("_"," ");
                        Message messages = new Message(MessageBody,NameBody,gabalai[5], Integer.parseInt(gabalai[3]),myUsername.equals(gabalai[1]));
                        showMessage(messages);
                    }
                }
            }
            @Override
            public void onError(Exception e) {
                current_id=fetchedTo;   // the rows are asked for again with the next last id
                Toast.makeText(getApplicationContext(), "Negauta msg eilute", Toast.LENGTH_LONG).show();
            }});
    }

    private void sendMessageToServer(String user, String password, String messagetxt, int avatar,String name) {
        AndroidHttpClient httpClient = new AndroidHttpClient("https://navigacija.example/api/addmsg.php");
        httpClient.setMaxRetries(1);
        ParameterMap params = httpClient.newParams()
                .add("Username", user.replace(" ","_"))
                .add("Password", password)
                .add("Message", messagetxt.replace(" ","_").replace(";",":").replace("~","-"))   // kad nesutriktu duomenu sudymas
                .add("Avatar", String.valueOf(avatar))
                .add("Name", name);
        httpClient.get("", params, new AsyncCallback() {
            @Override
            public void onComplete(HttpResponse httpResponse) {
                // The next tick then fetches the new last id, so the message just sent is loaded
                // with the other new rows.
                needNewId = true;
            }
            @Override
            public void onError(Exception e) {
                Toast.makeText(getApplicationContext(), "Nepavyko išsiųsti žinutės,\nnėra arba blogas interneto ryšys ", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void startTimer() {
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                 // TimerTask runs on the timer's own thread. The work is moved to the UI thread,
                 // so the flags, ids and list views are only touched there.
                 runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        tiks++;
                        if(needNewId) {
                            // Both flags are cleared before the request, so later ticks neither
                            // send it again nor fetch rows with an old last_id while the reply is
                            // pending.
                            gotNewId=false;
                            needNewId=false;
                            getLastMessageId();
                        }

// paleisti kai gavo last id
                        if(gotNewId) {
                            gotNewId=false;
                           getMsgRows();
                           // current_id moves to last_id right away, before the rows arrive. The
                           // failure path in getMsgRows puts the old value back.
                           current_id=last_id;
                        }

                        // With one tick per second, ticks 15, 30, 45 and so on set the last-id
                        // request again.
                        if((tiks % 15)==0) needNewId=true;      // Kas 15s

                    }});
             }};
        // No initial delay, so the first tick runs as soon as the timer thread starts.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);  //1 second
    }

    public void stopTimer() {
        // cancel stops further ticks, and purge drops the cancelled task from the timer's queue.
        timer.cancel();
        timer.purge();
    }

    private void readIni() {
        sharedpreferences = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        if (sharedpreferences.contains("Name")) myName = sharedpreferences.getString("Name", "");
        if (sharedpreferences.contains("Username")) myUsername = sharedpreferences.getString("Username", "");
        if (sharedpreferences.contains("Password")) myPassword = sharedpreferences.getString("Password", "");
        if (sharedpreferences.contains("current_id")) current_id = sharedpreferences.getInt("current_id", 0);
        if (sharedpreferences.contains("last_id")) last_id = sharedpreferences.getInt("last_id", 0);
        if (sharedpreferences.contains("Avatar")) myAvatar = sharedpreferences.getInt("Avatar", 1);
        if (sharedpreferences.contains("ConnectTimeout")) ConnectTimeout = sharedpreferences.getInt("ConnectTimeout", 6000);
        if (sharedpreferences.contains("ResponseTimeout")) ResponseTimeout = sharedpreferences.getInt("ResponseTimeout", 3000);
    }

    /**
     * Only the two ids are written here. The name, credentials and avatar are only read on this
     * screen.
     */
    private void saveIni() {
        sharedpreferences = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("current_id", current_id);
        editor.putInt("last_id", last_id);
        editor.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveIni();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer keeps ticking while the screen is paused and is stopped only here.
        stopTimer();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the back button.
        onBackPressed();
        return true;
    }
}
