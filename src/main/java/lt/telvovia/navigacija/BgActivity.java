/*
 * Background service that samples the GPS position at intervals and reports it to the server. A
 * handler task reposts itself every DelayTime ms. On each tick, if no listen is open, it registers
 * the listener for GPS updates. The first fix is stored in the Time/Lat/Lon fields, uploaded if
 * fast enough, and then listening stops. The static isRunning flag links these steps:
 * startListening sets it, stopListening clears it, and a tick only starts listening while it is
 * false. The stored account, name, avatar and minimum speed are read once in onCreate, before the
 * first tick.
 */
package lt.telvovia.navigacija;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.util.List;

public class BgActivity extends Service {
    private  String myUsername = "";
    private String myPassword = "";
    /**
     * Threshold in km/h, compared with the speed times 3.6 in the listener. It stays 0 when no
     * value is stored, so every fix with a non-negative speed is sent.
     */
    private int minLogSpeed;
    SharedPreferences sharedpreferences;
    Integer myAvatar = 0;
    String myName = "";

    public static final int DelayTime = 10000;   // 10sek.
    /**
     * Static, so it is shared by every instance in the process. startListening sets it and only
     * stopListening clears it.
     */
    public static Boolean isRunning = false;

    public LocationManager mLocationManager;                    // Location argumentu objektas ir atnaujinimo intervalas
    public LocationUpdaterListener mLocationListener;

    Handler mHandler = new Handler();
    Runnable mHandlerTask = new Runnable()                      // Startuoja argumento paskaičiavimo funkciją pagal laiką
    {
        @Override
        public void run()
        {
            // A tick does not start listening while a round is still open, so a slow fix never
            // gets a second registration. The task reposts itself either way, which keeps the loop
            // alive until onDestroy removes it.
            if(isRunning==false) startListening();
            mHandler.postDelayed(mHandlerTask, DelayTime);
        }
    };

    /**
     * Last fix, written by the listener and read by updateDataToServer. The boxed values stay null
     * until the first fix arrives.
     */
    long Time;
    Double Lat;
    Double Lon;
    Double Altitude;
    Float Bearing;
    Float Speed;

    public class LocationUpdaterListener implements LocationListener            // Gavus vietą siunčia duomenis serveriui ir sustabdo klausymą
    {
        @Override
        public void onLocationChanged(Location location)
        {
            Time = location.getTime();
            Lat = location.getLatitude();
            Lon = location.getLongitude();
            Altitude = location.getAltitude();
            Bearing = location.getBearing();
            Speed = location.getSpeed();
            // Speed is in m/s, so 5 m/s gives 18 km/h. With minLogSpeed 20 that fix is not
            // uploaded, but the round still ends.
            if(Speed*3.6>=minLogSpeed) updateDataToServer();
            // Listening stops after the first fix whether or not it was sent, so each round yields
            // at most one upload.
            stopListening();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate()
    {
        // Both objects must exist before onStartCommand runs the first tick, because
        // startListening and stopListening use them.
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mLocationListener = new LocationUpdaterListener();

        super.onCreate();
        readIni();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs the first tick at once instead of waiting DelayTime. START_STICKY asks the system
        // to recreate the service after it is killed.
        mHandlerTask.run();
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Pending ticks are removed before listening stops, so no queued tick can register the
        // listener again afterwards.
        mHandler.removeCallbacks(mHandlerTask);
        stopListening();
        super.onDestroy();
    }

    private void startListening()
    {
        // Without background location permission, or without a GPS provider, no updates are
        // requested. isRunning is still set true below, so later ticks skip startListening until
        // stopListening runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            List<String> providers = mLocationManager.getAllProviders();
            if (providers.contains(LocationManager.GPS_PROVIDER))
            {
                // Zero time and zero distance ask for fixes as often as the provider can give
                // them. The first fix ends the round anyway.
                final long updateShortestTime = 0L;
                final float updateShortestDistance = 0;
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateShortestTime, updateShortestDistance, mLocationListener);
            }
        }
        isRunning=true;
    }

    private void stopListening()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mLocationManager.removeUpdates(mLocationListener);
        }
        isRunning=false;
    }

    private void readIni() {
        sharedpreferences = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        if (sharedpreferences.contains("Username")) myUsername = sharedpreferences.getString("Username", "");
        if (sharedpreferences.contains("Password")) myPassword = sharedpreferences.getString("Password", "");
        if (sharedpreferences.contains("minLogSpeed")) minLogSpeed = sharedpreferences.getInt("minLogSpeed", 0);
        if (sharedpreferences.contains("Name")) myName = sharedpreferences.getString("Name", "");
        if (sharedpreferences.contains("Avatar")) myAvatar = sharedpreferences.getInt("Avatar", 0);
    }
    private void updateDataToServer() {
        AndroidHttpClient httpClient = new AndroidHttpClient("https://navigacija.example/api/update.php");
        httpClient.setMaxRetries(1);
        // Spaces in the username and name become underscores, which the chat screen turns back
        // into spaces. Every number is sent as its string form, and a field not yet set is sent as
        // "null".
        ParameterMap params = httpClient.newParams()
                .add("Username", myUsername.replace(" ","_"))
                .add("Password", myPassword)
                .add("Lat", String.valueOf(Lat))
                .add("Lon", String.valueOf(Lon))
                .add("Altitude", String.valueOf(Altitude))
                .add("Bearing", String.valueOf(Bearing))
                .add("Speed", String.valueOf(Speed))
                .add("Time", String.valueOf(Time))        // ms sekundėm
                .add("Name", myName.replace(" ","_"))
                .add("Avatar", String.valueOf(myAvatar));

                // The reply body is ignored. Only a failure is shown to the user, as a toast.
                httpClient.get("", params, new AsyncCallback() {
                    @Override
                    public void onComplete(HttpResponse httpResponse) {
                    }
                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(getApplicationContext(), "Servisas "+ "Problemos su serveriu", Toast.LENGTH_LONG).show();
                    }});
    }
}
