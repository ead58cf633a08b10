/*
 * Shows and edits the app's settings, which are kept in the private preference file "mypref".
 * onCreate first calls readIni, which fills the switches, text fields, spinners and the four color
 * fields from stored keys where they exist, and then builds one color picker per swatch from those
 * colors. Picker callbacks and spinner listeners only change fields in memory. Nothing is written
 * until onPause calls saveIni, which reads every widget back, clamps several numbers and commits.
 * The OK button only checks the fields and finishes the activity, and finishing leads to onPause
 * and so to the save.
 */
package lt.telvovia.navigacija;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

public class Nustatymai extends AppCompatActivity {
    /**
     * Assigned in readIni and again in saveIni, and read by both number overloads, so readIni must
     * run before any call to number.
     */
    SharedPreferences sharedpreferences;
    /**
     * Positions last reported by the two spinner listeners, saved by saveIni under "Avatar" and
     * "Format".
     */
    Integer myAvatar,myFormat;
    /**
     * ARGB colors for the four swatches. These initial values are used only when readIni finds no
     * stored key. A picker callback replaces them, and saveIni writes them back.
     */
    int ADSBcolorV=0xFF0000FF;
    int OGNcolorV=0xFF8B008B;
    int ANBOcolorV=0xFF8B8BFF;
    int MANOcolorV=0xFF8BFF8B;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nustatymai);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle("Nustatymai");
        // Must come before the pickers and swatches below are built, so that they start from the
        // stored colors rather than these field defaults.
        readIni();

        // Color.red, green and blue split the ARGB int into the 0 to 255 channels that the picker
        // takes as its starting color. The picker is built once here and reused on each tap.
        ColorPicker ADSBcp = new ColorPicker(this,Color.red(ADSBcolorV),Color.green(ADSBcolorV),Color.blue(ADSBcolorV));
        final View ADSBcolor = findViewById(R.id.ADSBcolor);
        ADSBcolor.setBackgroundColor(ADSBcolorV);
        ADSBcolor.setOnClickListener(v -> {
            ADSBcp.show();
            ADSBcp.enableAutoClose();
            // The callback is set again on each tap. It repaints the swatch and stores the choice
            // in ADSBcolorV, which is the only place saveIni reads the color from.
            ADSBcp.setCallback(new ColorPickerCallback() {
                @Override
                public void onColorChosen(@ColorInt int color) {
                    ADSBcolor.setBackgroundColor(color);
                    ADSBcolorV=color;
                }
            });
        });
        // Same pattern as the ADSB swatch: picker seeded from OGNcolorV, and the choice kept in
        // that field.
        ColorPicker OGNcp = new ColorPicker(this,Color.red(OGNcolorV),Color.green(OGNcolorV),Color.blue(OGNcolorV));
        final View OGNcolor = findViewById(R.id.OGNcolor);
        OGNcolor.setBackgroundColor(OGNcolorV);
        OGNcolor.setOnClickListener(v -> {
            OGNcp.show();
            OGNcp.enableAutoClose();
            OGNcp.setCallback(new ColorPickerCallback() {
                @Override
                public void onColorChosen(@ColorInt int color) {
                    OGNcolor.setBackgroundColor(color);
                    OGNcolorV=color;
                }
            });
        });
        // Same pattern for ANBOcolorV.
        ColorPicker ANBOcp = new ColorPicker(this,Color.red(ANBOcolorV),Color.green(ANBOcolorV),Color.blue(ANBOcolorV));
        final View ANBOcolor = findViewById(R.id.ANBOcolor);
        ANBOcolor.setBackgroundColor(ANBOcolorV);
        ANBOcolor.setOnClickListener(v -> {
            ANBOcp.show();
            ANBOcp.enableAutoClose();
            ANBOcp.setCallback(new ColorPickerCallback() {
                @Override
                public void onColorChosen(@ColorInt int color) {
                    ANBOcolor.setBackgroundColor(color);
                    ANBOcolorV=color;
                }
            });
        });
        // Same pattern for MANOcolorV.
        ColorPicker MANOcp = new ColorPicker(this,Color.red(MANOcolorV),Color.green(MANOcolorV),Color.blue(MANOcolorV));
        final View MANOcolor = findViewById(R.id.MANOcolor);
        MANOcolor.setBackgroundColor(MANOcolorV);
        MANOcolor.setOnClickListener(v -> {
            MANOcp.show();
            MANOcp.enableAutoClose();
            MANOcp.setCallback(new ColorPickerCallback() {
                @Override
                public void onColorChosen(@ColorInt int color) {
                    MANOcolor.setBackgroundColor(color);
                    MANOcolorV=color;
                }
            });
        });

        Button OKButton = findViewById(R.id.ok);
        // Saving does not depend on this button. It only decides whether finish is called, and the
        // save happens in onPause either way.
        OKButton.setOnClickListener(v -> {
            EditText Name = findViewById(R.id.Name);
            EditText Username = findViewById(R.id.Username);
            EditText Password = findViewById(R.id.Password);
            EditText minZoom = findViewById(R.id.minZoom);
            EditText maxZoom = findViewById(R.id.maxZoom);
            // An empty Name, Username or Password shows the toast and keeps the screen open.
            if(Name.getText().toString().equals("") || Username.getText().toString().equals("") || Password.getText().toString().equals("")){
                Toast toast=Toast.makeText(this,"Vardas, Vartotojas ir Slaptažodis negali būti tušti !",Toast.LENGTH_LONG);
                toast.show();
            } else if(number(minZoom,"minZoom",2)>=number(maxZoom,"maxZoom",18)){
                Toast toast=Toast.makeText(this,"MAX zoom turi būti daugiau už MIN zoom",Toast.LENGTH_LONG);
                toast.show();
            }else
            finish();
        });
    }


    private void readIni()
    {
        // Fields whose key is absent keep the text the layout gives them, because every read below
        // is guarded by contains.
        sharedpreferences = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        Switch switchadsb = findViewById(R.id.switch_adsb);
        if (sharedpreferences.contains("switchadsb"))
        {
            switchadsb.setChecked(sharedpreferences.getBoolean("switchadsb", false));
        }
        Switch switchogn = findViewById(R.id.switch_ogn);
        if (sharedpreferences.contains("switchogn"))
        {
            switchogn.setChecked(sharedpreferences.getBoolean("switchogn", false));
        }
        Switch switchANBO = findViewById(R.id.switch_ANBO);
        if (sharedpreferences.contains("switchANBO"))
        {
            switchANBO.setChecked(sharedpreferences.getBoolean("switchANBO", false));
        }
        EditText warningDist = findViewById(R.id.warningDist);
        if (sharedpreferences.contains("warningDist"))
        {
            warningDist.setText(String.valueOf(sharedpreferences.getInt("warningDist",1000)));
        }
        EditText minLogSpeed = findViewById(R.id.minLogSpeed);
        if (sharedpreferences.contains("minLogSpeed"))
        {
            minLogSpeed.setText(String.valueOf(sharedpreferences.getInt("minLogSpeed",10)));
        }
        EditText Name = findViewById(R.id.Name);
        if (sharedpreferences.contains("Name"))
        {
            Name.setText(sharedpreferences.getString("Name", ""));
        }
        EditText Username = findViewById(R.id.Username);
        if (sharedpreferences.contains("Username"))
        {
            Username.setText(sharedpreferences.getString("Username", ""));
        }
        EditText Password = findViewById(R.id.Password);
        if (sharedpreferences.contains("Password"))
        {
            Password.setText(sharedpreferences.getString("Password", ""));
        }
        Spinner staticSpinner = findViewById(R.id.avatar_spinner);
        ArrayAdapter<CharSequence> staticAdapter = ArrayAdapter
                .createFromResource(this, R.array.avatar_array,
                        android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        staticAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        staticSpinner.setAdapter(staticAdapter);
        // The listener is attached before setSelection, so the stored position chosen below also
        // reaches myAvatar once the spinner reports its selection.
        staticSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                myAvatar=position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The stored int is used as an index into avatar_array.
        if (sharedpreferences.contains("Avatar"))
        {
            staticSpinner.setSelection(sharedpreferences.getInt("Avatar",0));
        }
        Spinner staticSpinner2 = findViewById(R.id.format_spinner);
        ArrayAdapter<CharSequence> staticAdapter2 = ArrayAdapter
                .createFromResource(this, R.array.format_array,
                        android.R.layout.simple_spinner_item);
        staticAdapter2
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        staticSpinner2.setAdapter(staticAdapter2);
        // Same arrangement as the avatar spinner, feeding myFormat and indexing format_array.
        staticSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                myFormat=position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (sharedpreferences.contains("Format"))
        {
            staticSpinner2.setSelection(sharedpreferences.getInt("Format",0));
        }
        EditText updateInterval = findViewById(R.id.update_interval);
        if (sharedpreferences.contains("updateInterval"))
        {
            updateInterval.setText(String.valueOf(sharedpreferences.getInt("updateInterval",5)));
        }
        EditText minZoom = findViewById(R.id.minZoom);
        if (sharedpreferences.contains("minZoom"))
        {
            minZoom.setText(String.valueOf(sharedpreferences.getInt("minZoom",2)));
        }
        EditText maxZoom = findViewById(R.id.maxZoom);
        if (sharedpreferences.contains("maxZoom"))
        {
            maxZoom.setText(String.valueOf(sharedpreferences.getInt("maxZoom",18)));
        }
        EditText AutoZoomAtstumas = findViewById(R.id.AutoZoomAtstumas);
        if (sharedpreferences.contains("AutoZoomAtstumas"))
        {
            AutoZoomAtstumas.setText(String.valueOf(sharedpreferences.getInt("AutoZoomAtstumas",5000)));
        }
        EditText MaxAutoZoomAtstumas = findViewById(R.id.MaxAutoZoomAtstumas);
        if (sharedpreferences.contains("MaxAutoZoomAtstumas"))
        {
            MaxAutoZoomAtstumas.setText(String.valueOf(sharedpreferences.getInt("MaxAutoZoomAtstumas",500)));
        }
        EditText ZoomZingsnis = findViewById(R.id.ZoomZingsnis);
        if (sharedpreferences.contains("ZoomZingsnis"))
        {
            // Stored as a float, so it appears with a decimal point, for example "0.5" or "1.0".
            ZoomZingsnis.setText(String.valueOf(sharedpreferences.getFloat("ZoomZingsnis",1f)));
        }
        EditText NerodytiJeiguDaugiau = findViewById(R.id.NerodytiJeiguDaugiau);
        if (sharedpreferences.contains("NerodytiJeiguDaugiau"))
        {
            NerodytiJeiguDaugiau.setText(String.valueOf(sharedpreferences.getInt("NerodytiJeiguDaugiau",1000)));
        }

        // Colors are read after the other settings, but still before onCreate uses them for the
        // pickers.
        if(sharedpreferences.contains("ADSBcolorV")){
            ADSBcolorV=sharedpreferences.getInt("ADSBcolorV",0xFF0000FF);
        }
        if(sharedpreferences.contains("OGNcolorV")){
            OGNcolorV=sharedpreferences.getInt("OGNcolorV",0xFF8B008B);
        }
        if(sharedpreferences.contains("ANBOcolorV")){
            ANBOcolorV=sharedpreferences.getInt("ANBOcolorV",0xFF8BFF8B);
        }
        if(sharedpreferences.contains("MANOcolorV")){
            MANOcolorV=sharedpreferences.getInt("MANOcolorV",0xFF8B008B);
        }
    }
    /**
     * The number in the field, or while it holds none (emptied, say) the stored one, else the
     * layout's default.
     */
    private int number(EditText field, String key, int fallback)
    {
        try {
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
            // For example, an empty warningDist field with no "warningDist" key stored gives 1000.
            // For an int field, text such as "1.5" also fails to parse and takes this path.
            return sharedpreferences.getInt(key, fallback);
        }
    }

    /**
     * Float twin of the int version with the same fallback rule. Only ZoomZingsnis uses it.
     */
    private float number(EditText field, String key, float fallback)
    {
        try {
            return Float.parseFloat(field.getText().toString());
        } catch (NumberFormatException e) {
            return sharedpreferences.getFloat(key, fallback);
        }
    }

    /**
     * Every field is written on each pause. A numeric field that holds no number keeps the stored
     * value (see number).
     */
    private void saveIni()
    {
        // Reassigns the field so that the number calls below read the same preference file that
        // the editor writes.
        sharedpreferences = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Switch switchadsb = findViewById(R.id.switch_adsb);
        editor.putBoolean("switchadsb", switchadsb.isChecked());
        Switch switchogn = findViewById(R.id.switch_ogn);
        editor.putBoolean("switchogn", switchogn.isChecked());
        Switch switchANBO = findViewById(R.id.switch_ANBO);
        editor.putBoolean("switchANBO", switchANBO.isChecked());
        EditText warningDist = findViewById(R.id.warningDist);
        editor.putInt("warningDist",number(warningDist,"warningDist",1000));
        EditText minLogSpeed = findViewById(R.id.minLogSpeed);
        editor.putInt("minLogSpeed",number(minLogSpeed,"minLogSpeed",10));
        EditText Name = findViewById(R.id.Name);
        editor.putString("Name",Name.getText().toString());
        EditText Username = findViewById(R.id.Username);
        editor.putString("Username",Username.getText().toString());
        EditText Password = findViewById(R.id.Password);
        editor.putString("Password",Password.getText().toString());
        EditText updateInterval = findViewById(R.id.update_interval);
        // The stored interval is never below 5: 3 is stored as 5, and 10 is stored as 10.
        if(number(updateInterval,"updateInterval",5)>5) {
            editor.putInt("updateInterval", number(updateInterval,"updateInterval",5));
        } else {
            editor.putInt("updateInterval", 5);
        }
        // Relies on the spinner listeners having set myAvatar and myFormat, since these Integer
        // fields are unboxed here.
        editor.putInt("Avatar",myAvatar);
        editor.putInt("Format",myFormat);
        EditText minZoom = findViewById(R.id.minZoom);
        // The stored minimum zoom is at least 3 and the maximum from 4 to 18, so that it stays above
        // that minimum: MIN 1 becomes 3, MAX 2 becomes 4, MAX 20 becomes 18.
        if(number(minZoom,"minZoom",2)>=3) {
            editor.putInt("minZoom", number(minZoom,"minZoom",2));
        } else {
            editor.putInt("minZoom", 3);
        }
        EditText maxZoom = findViewById(R.id.maxZoom);
        if(number(maxZoom,"maxZoom",18)<=18) {
            editor.putInt("maxZoom", Math.max(number(maxZoom,"maxZoom",18), 4));
        } else {
            editor.putInt("maxZoom", 18);
        }
        EditText AutoZoomAtstumas = findViewById(R.id.AutoZoomAtstumas);
        editor.putInt("AutoZoomAtstumas",number(AutoZoomAtstumas,"AutoZoomAtstumas",5000));
        EditText MaxAutoZoomAtstumas = findViewById(R.id.MaxAutoZoomAtstumas);
        // Keeps the stored MaxAutoZoomAtstumas below AutoZoomAtstumas. A value of 500 against 5000
        // is kept, while 6000 against 5000 becomes 4999.
        editor.putInt("MaxAutoZoomAtstumas",(number(MaxAutoZoomAtstumas,"MaxAutoZoomAtstumas",500)<number(AutoZoomAtstumas,"AutoZoomAtstumas",5000)?number(MaxAutoZoomAtstumas,"MaxAutoZoomAtstumas",500):number(AutoZoomAtstumas,"AutoZoomAtstumas",5000)-1));
        EditText ZoomZingsnis = findViewById(R.id.ZoomZingsnis);
        // The step is clamped in three separate puts, and later puts overwrite earlier ones for
        // the same key. Values above 1 are stored as 1, zero or negative values as 0.1, and 0.5 as
        // 0.5.
        if(number(ZoomZingsnis,"ZoomZingsnis",1f)<0.1f){
            editor.putFloat("ZoomZingsnis",0.1f);
        }
        if(number(ZoomZingsnis,"ZoomZingsnis",1f)>1f){
            editor.putFloat("ZoomZingsnis",1f);
        }
        if(number(ZoomZingsnis,"ZoomZingsnis",1f)>0f && number(ZoomZingsnis,"ZoomZingsnis",1f)<=1f) {
            editor.putFloat("ZoomZingsnis",number(ZoomZingsnis,"ZoomZingsnis",1f));
        }
        EditText NerodytiJeiguDaugiau = findViewById(R.id.NerodytiJeiguDaugiau);
        editor.putInt("NerodytiJeiguDaugiau",number(NerodytiJeiguDaugiau,"NerodytiJeiguDaugiau",1000));

        // Colors are saved from the fields, not the views, so only picker choices and loaded
        // values are written.
        editor.putInt("ADSBcolorV",ADSBcolorV);
        editor.putInt("OGNcolorV",OGNcolorV);
        editor.putInt("ANBOcolorV",ANBOcolorV);
        editor.putInt("MANOcolorV",MANOcolorV);

        // commit writes synchronously, so the settings are on storage by the time onPause returns.
        // Its boolean result is not checked.
        editor.commit();
    }

    /**
     * Saving happens on every pause, including leaving with Back while the OK checks would fail.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveIni();
    }
}
