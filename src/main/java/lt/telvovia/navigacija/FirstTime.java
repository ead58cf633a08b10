/*
 * Shows the usage rules screen. Pressing the agree button stores FirstTime as false in the mypref
 * preferences and closes the screen.
 */
package lt.telvovia.navigacija;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class FirstTime extends AppCompatActivity {
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firsttime);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Toolbar myToolbar= findViewById(R.id.my_toolbar);
        myToolbar.setTitle("Naudojimosi taisyklės");
        setSupportActionBar(myToolbar);
        final Button sutinku=findViewById(R.id.sutinku);
        sutinku.setOnClickListener(v -> {
            // commit writes synchronously, so the flag is saved before finish closes the screen.
            saveIni();
            finish();
        });
    }

    private void saveIni() {
        sharedpreferences = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("FirstTime",false);
        editor.commit();
    }
}
