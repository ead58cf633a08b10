/*
 * Runs an Android map screen on an osmdroid MapView that shows the device's GPS position, an
 * optional waypoint line, airfields read from a downloaded file, and nearby aircraft from three
 * network feeds. onCreate reads the saved preferences and then builds the map, the buttons and the
 * overlays. onResume starts GPS updates and a one-second Timer; onPause stops both, saves the view
 * state and starts a background service. Location callbacks write the shared position, speed and
 * bearing fields, and each timer tick redraws the own marker and, on staggered ticks, uploads the
 * position and refreshes each enabled feed inside the box that mapBox computes. Network callbacks
 * replace their own marker lists, reset or raise per-feed error counters that drive the no-server
 * icon, and lengthen currentUpdateInterval after a failure.
 */
package lt.telvovia.navigacija;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.kishan.askpermission.AskPermission;
import com.kishan.askpermission.ErrorCallback;
import com.kishan.askpermission.PermissionCallback;
import com.kishan.askpermission.PermissionInterface;
import com.sdsmdg.harjot.vectormaster.VectorMasterDrawable;
import com.sdsmdg.harjot.vectormaster.models.PathModel;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/**
 * GPS fixes arrive through LocationListener in onLocationChanged, and the outcome of the
 * AskPermission request arrives through the PermissionCallback and ErrorCallback methods near the
 * end of the class.
 */
public class MainActivity extends AppCompatActivity implements LocationListener, PermissionCallback, ErrorCallback  {
    private LocationManager locationManager;
    /**
     * Set to null in onDestroy; the network callbacks check for null so that late responses are
     * dropped instead of touching a detached map.
     */
    private MapView mapView = null;
    /**
     * When true, renewMap recenters the map on the GPS position every tick. Dragging the map
     * clears it, and the my-location button sets it again.
     */
    boolean followMe = false;
    /**
     * True keeps the map north-up and turns the own marker by the bearing; false turns the map by
     * the bearing and keeps the marker pointing up.
     */
    boolean fixNorth = true;
    /**
     * Tile style index from 0 to 3, used by mapStyleSetup and cycled by the Layers button.
     */
    int map = 0;
    /**
     * The user's chosen zoom, kept between zoomMin and zoomMax. Auto zoom sets the map's zoom
     * directly without changing this field, so turning auto zoom off returns to this value.
     */
    float zoom = 10;
    int zoomMin = 3;
    int zoomMax = 18;
    /**
     * Latest GPS fix in degrees, shared by marker drawing, the upload request and mapBox.
     */
    double Lat = 0;
    double Lon = 0;
    /**
     * Map center restored at start; saveIni writes the map's actual center rather than these
     * fields.
     */
    double cLat = 0;
    double cLon = 0;
    /**
     * 200 lies outside every valid latitude and longitude, so it cannot clash with a real point;
     * code checks both coordinates against it.
     */
    double wayPLat = 200; // 200 = no waypoint set
    double wayPLon = 200;
    double myAltitude = 0;
    /**
     * Speed in metres per second as the Location reports it; multiplying by 3.6 gives the km/h
     * used in comparisons and text.
     */
    float mySpeed = 0;
    float myBearing = 0;
    /**
     * Fix time in milliseconds, used as "now" when the age of an aircraft report is computed.
     */
    long gpsTime = 0;
    /**
     * Count of timer ticks; its remainder modulo currentUpdateInterval decides which network
     * request runs on a tick.
     */
    long tiks = 0;
    /**
     * Ticks between network cycles. Any successful response sets it back to updateInterval, and a
     * failure raises it to FailureTimeout when the preferred interval is shorter.
     */
    int currentUpdateInterval = 1;
    /**
     * Set by the first location fix and cleared by gpsStop; until it is true the timer only
     * updates the no-server icon.
     */
    boolean gpsfix = false;
    /**
     * Each of these lists holds the markers one source put on the map, so that the next refresh or
     * a failure can take them off again.
     */
    ArrayList<Marker> mLocations = new ArrayList<>();
    ArrayList<Marker> mANBOs = new ArrayList<>();
    boolean firstTime = true;
    Integer FailureTimeout = 15;
    ArrayList<Marker> mFR24s = new ArrayList<>();
    ArrayList<Marker> mOGNs = new ArrayList<>();
    /**
     * Counts of consecutive failures per source: a success sets the counter to 0, the toast shows
     * only when it was 0, and the timer shows the no-server icon while any enabled source's
     * counter is above 0.
     */
    int NetErrorOGN = 0;
    int NetErrorANBO = 0;
    int NetErrorADSB = 0;
    /**
     * Bounding box written by mapBox and passed to the three aircraft requests.
     */
    float LatNorth,LatSouth,LonEast,LonWest;
    Marker mLocation;
    Marker mANBO;
    Marker mFR24;
    Marker mOGN;
    SharedPreferences sharedpreferences;
    /**
     * The mail button shows the new-mail icon whenever current_id is smaller than last_id.
     */
    private int last_id, current_id;
    private Timer timer;

    /**
     * Preference switches that enable the ADS-B, OGN and ANBO feeds respectively.
     */
    boolean adsb, ogn, ANBO;
    /**
     * warningDist is a radius in metres that mapBox always covers; minLogSpeed is in km/h, and
     * below it the position is not uploaded and the walking icon is drawn.
     */
    Integer warningDist = 1000, minLogSpeed = 0;
    String myName = "", myUsername = "", myPassword = "";
    Integer myAvatar = 0;
    Integer myFormat = 0;
    Integer updateInterval = 1;
    /**
     * Distances in metres from the waypoint that bound the auto-zoom ramp in onLocationChanged.
     */
    Integer AutoZoomAtstumas = 5000;
    Integer MaxAutoZoomAtstumas = 500;
    private static final int REQUEST_PERMISSIONS = 20;

    /**
     * A two-point line from the own position to the waypoint, rebuilt on every showMyLocation
     * call.
     */
    Polyline wayPLine = new Polyline();
    ArrayList<GeoPoint> wayPoints = new ArrayList<GeoPoint>();
    boolean AUTOzoomS = false;
    boolean Bswitch = false;
    boolean FirstTime = true;
    /**
     * 360000 ms is six minutes; the ANBO and OGN parsers skip reports whose age by gpsTime is this
     * large or larger.
     */
    Integer ToOldToShow = 360000; //Nerodyti senesniu lektuvu (ms)
    /**
     * Selects the info text height in the click listener and which text onLocationChanged writes.
     */
    boolean InfoViewLarge = false;
    /**
     * Zoom change per press of the plus or minus button.
     */
    float ZoomZingsnis = 1;
    /**
     * Altitude cap in metres for OGN and fr24 markers; fr24 altitudes are converted from feet
     * before the check.
     */
    int NerodytiJeiguDaugiau = 1000;
    /**
     * ARGB colours for ADS-B labels, OGN labels, ANBO markers and the own marker; readIni can
     * replace each one.
     */
    int ADSBcolorV = 0xFF0000FF, OGNcolorV = 0xFF8B008B, ANBOcolorV = 0xFF8B8BFF, MANOcolorV = 0xFF8BFF8B;

/**
 * readIni must run before setup because mapSetup and viewAtBeginning use the zoom, zoom limits and
 * map center it loads.
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    readIni();
    setup();
}

/**
 * mapSetup has to come first because every later step uses mapView. downloadAirfields returns at
 * once; its success callback rewrites the airfield file and calls mapStyleSetup again so the new
 * file is drawn.
 */
public void setup() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Context ctx = getApplicationContext();
    // Loads osmdroid's settings from the default preferences before any tiles are requested.
    Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
    ImageView msgImage = findViewById(R.id.Mail);
    msgImage.setImageResource(R.drawable.ic_mail);
    mapSetup();
    mapStyleSetup();
    buttonSetup();
    downloadAirfields();
    viewAtBeginning();
    gpsStart();
}

/**
 * Adds an events overlay that opens the waypoint popup at the long-pressed point. mapStyleSetup
 * clears all overlays and then calls this, so one receiver is present per style setup.
 */
public void LongPress() {
    MapEventsReceiver mReceive = new MapEventsReceiver() {
        @Override
        public boolean singleTapConfirmedHelper(GeoPoint p) {
            // Returning false leaves single taps for other overlays, such as marker info windows.
            return false;
        }

        @Override
        public boolean longPressHelper(GeoPoint p) {
            wayPoint(p.getLatitude(), p.getLongitude());
            return false;
        }
    };
    // Overlays added later are drawn above this one, but it still receives map events that markers
    // do not consume.
    MapEventsOverlay OverlayEvents = new MapEventsOverlay(getBaseContext(), mReceive);
    mapView.getOverlays().add(OverlayEvents);
}

/**
 * Reads the saved airfield file line by line, each line being semicolon-separated id, latitude,
 * longitude, note with '$' for line breaks, runway direction in degrees and a surface code.
 * Example: "X;55.1;24.2;Note$More;90;G" gives an icon rotated 270 with title "Note\nMore" and the
 * label "     X". A missing file or a malformed line raises an exception that ends the read,
 * keeping the markers already added.
 */
private void drawAirfields() {
    try {
        File rootFolder = getExternalFilesDir(null);
        File dataFile = new File(rootFolder, "airfield.data");
        FileReader fin = new FileReader(dataFile);
        BufferedReader bin = new BufferedReader(fin);
        String line;
        while ((line = bin.readLine()) != null) {
            String[] arrSplit = line.split(";");
            String AFid = arrSplit[0];
            float AFlat = Float.parseFloat(arrSplit[1]);
            float AFlon = Float.parseFloat(arrSplit[2]);
            String AFnote = arrSplit[3].replace('$','\n');
            // Marker rotation in this class is always given as 360 minus the compass heading; the
            // same conversion is used for aircraft and the own marker.
            int AFdir=360-Integer.parseInt(arrSplit[4]);
            String AFsurface = arrSplit[5];

            GeoPoint AFPoint = new GeoPoint(AFlat, AFlon);
            Marker AirField = new Marker(mapView);
            AirField.setPosition(AFPoint);
            // A surface code other than A, G or C leaves the marker's default icon.
            if(AFsurface.equals("A")) AirField.setIcon(getResources().getDrawable(R.drawable.airfield_a));
            if(AFsurface.equals("G")) AirField.setIcon(getResources().getDrawable(R.drawable.airfield_g));
            if(AFsurface.equals("C")) AirField.setIcon(getResources().getDrawable(R.drawable.airfield_c));
            AirField.setRotation(AFdir);
            AirField.setAnchor(0.5f, 0.5f);
            AirField.setFlat(true);
            AirField.setTitle(AFnote);
            mapView.getOverlays().add(AirField);

            // A second marker carries only the text label; anchor 0,0 puts the label's top-left
            // corner on the airfield, and the leading spaces push the text clear of the icon.
            Marker AFNames = new Marker(mapView);
            AFNames.setPosition(AFPoint);
            AFNames.setTextLabelBackgroundColor(Color.TRANSPARENT);
            AFNames.setTextLabelForegroundColor(Color.BLACK);
            AFNames.setTextLabelFontSize(36);
            AFNames.setTitle(AFnote);
            AFNames.setTextIcon("     " + AFid);
            AFNames.setAnchor(0.0f, 0.0f);
            mapView.getOverlays().add(AFNames);
            }
        bin.close();
        fin.close();
    } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
        e.printStackTrace();
    }
}

/**
 * Creates a new Timer on each call; onResume calls this and onPause cancels it, so one timer runs
 * while the screen is visible. The task first runs after 1000 ms and then every 1000 ms on the
 * Timer's own thread.
 */
public void startTimer() {
    timer = new Timer();
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // The body is posted to the UI thread because it touches views and the same fields the
            // network callbacks and location updates change there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tiks++;
                    ImageView noSever = findViewById(R.id.noServer);
                    // Only counters of enabled feeds are summed, so a stale count from a feed the
                    // user switched off does not show the icon. NetErrorANBO also counts failures
                    // of the upload and message-id requests.
                    int NetError=0;
                    if (adsb) { NetError+=NetErrorADSB;}
                    if (ogn) { NetError+=NetErrorOGN; }
                    if (ANBO) { NetError+=NetErrorANBO; }
                    if (NetError>0) {
                        noSever.setVisibility(View.VISIBLE);
                    } else {
                        noSever.setVisibility(View.INVISIBLE);
                    }
                    // Nothing below runs before the first fix, since the marker, the upload and
                    // mapBox all use Lat and Lon.
                    if (gpsfix) {
                        renewMap();
                        if (tiks % currentUpdateInterval == 0) {
                            // Speed is turned into km/h first; with mySpeed 5 m/s (18 km/h) and
                            // minLogSpeed 20, no upload is sent and getLastMessageId runs instead
                            // to keep the mail icon current.
                            if ((mySpeed * 3.6) >= minLogSpeed) {
                                updateDataToServer();
                            }
                        }
                        if (tiks % currentUpdateInterval == 0) {
                            if ((mySpeed * 3.6) < minLogSpeed) {
                                getLastMessageId();
                            }
                        }
                        // The offsets spread the requests over different ticks: with an interval
                        // of 5, the upload runs on tick 5, ANBO on tick 4, ADS-B on tick 3 and OGN
                        // on tick 2. With an interval of 1 everything runs on every tick.
                        if ((tiks + 1) % currentUpdateInterval == 0 && ANBO) {
                            // The box is recomputed before each request so it follows the current
                            // position and view.
                            mapBox();
                            getANBO(LonEast, LonWest, LatNorth, LatSouth);
                        }
                        if ((tiks + 2) % currentUpdateInterval == 0 && adsb) {
                            mapBox();
                            fr24(LonEast, LonWest, LatNorth, LatSouth);
                        }
                        if ((tiks + 3) % currentUpdateInterval == 0 && ogn) {
                            mapBox();
                            ognData(LonEast, LonWest, LatNorth, LatSouth);
                        }
                    }
                }
            });
        }
    };
    // scheduleAtFixedRate tries to keep the one-second spacing even when a tick runs late.
    timer.scheduleAtFixedRate(timerTask, 1000, 1000);
}

/**
 * Returns the text between the first and second colon, for example "lat:54.9" gives "54.9" and
 * "a:b:c" gives "b". Input with no colon throws ArrayIndexOutOfBoundsException.
 */
private String returnValue(String all) {
    String[] grazinti = all.split(":");
    String grazintas = grazinti[1];
    return grazintas;
}

/**
 * Requests OGN aircraft inside the given box and draws three markers for each aircraft that passes
 * the filter: a rotated icon, a label with the registration, and a label with the altitude
 * difference to the own position.
 */
private void ognData(float east, float west, float north, float south) {
    AndroidHttpClient httpClient = new AndroidHttpClient("https://api.glideandseek.com/v2/aircraft");
    // One retry only; the next timer cycle will ask again anyway.
    httpClient.setMaxRetries(1);
    ParameterMap params = httpClient.newParams()
            .add("showAllTracks", "false")
            .add("b", String.valueOf(east))
            .add("a", String.valueOf(north))
            .add("d", String.valueOf(west))
            .add("c", String.valueOf(south));
    httpClient.get("", params, new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse httpResponse) {
            if (mapView == null) return; // the screen is destroyed
            String res = httpResponse.getBodyAsString();
            // A successful response ends any failure backoff.
            currentUpdateInterval = updateInterval;
            // Old markers are taken off before the new set is drawn, so only the latest response
            // is on the map.
            for (Marker m : mOGNs) //Cleaning Markers
            {
                mapView.getOverlays().remove(m);
            }
            // The body is split on '{' and the first two pieces are skipped; each remaining piece
            // is one aircraft whose fields are read by position after splitting on ',"'.
            String[] lektuvai = res.split("\\{");
            if (lektuvai.length > 2) {
                for (int i = 2; i < lektuvai.length; i++) {
                    String[] Ldata = lektuvai[i].split(",\"");
                    // Field positions used: 0 heading, 1 altitude, 4 latitude, 5 longitude, 8
                    // registration, 9 speed, 10 time last seen, 11 avatar code.
                    float flat = Float.parseFloat(returnValue(Ldata[4]));
                    float flon = Float.parseFloat(returnValue(Ldata[5]));
                    int fdir = (int) Float.parseFloat(returnValue(Ldata[0]));
                    String freg = returnValue(Ldata[8]).replace("\"","");
                    int fspeed = (int) Float.parseFloat(returnValue(Ldata[9]));
                    int falt = (int) Float.parseFloat(returnValue(Ldata[1]));
                    int avatar = Integer.parseInt(returnValue(Ldata[11]));
                    long time = Long.valueOf(returnValue(Ldata[10])); //time last seen
                    // Example: with gpsTime 1000000 and time 700000 the age is 300000 ms, under
                    // the six-minute limit, so the aircraft is drawn with "Last seen: 300 s" if
                    // its speed is above 1, its avatar code is not 15 and its altitude is under
                    // the cap.
                    if (fspeed > 1 && (avatar !=15) && (gpsTime-time)<ToOldToShow && falt < NerodytiJeiguDaugiau) {
                        mOGN = new Marker(mapView);
                        mOGN.setIcon(getResources().getDrawable(R.drawable.airplane_ogn));
                        mOGN.setAnchor(0.5f, 0.5f);
                        mOGN.setRotation(360 - fdir);
                        mOGN.setPosition(new GeoPoint(flat, flon));
                        mOGN.setTitle("Reg: " + freg + "\nGPS speed: " + fspeed + " km/h\nAltitude: " + falt + " m\nAvatar: "+ avatar +"\nLast seen: " + (gpsTime - time) / 1000 +" s");
                        mOGN.setFlat(true);
                        mapView.getOverlays().add(mOGN);
                        mOGNs.add(mOGN);
                        // Anchor 0,1 puts the registration label's bottom-left on the aircraft, so
                        // it sits above the altitude label, which uses anchor 0,0.
                        mOGN = new Marker(mapView);
                        mOGN.setPosition(new GeoPoint(flat, flon));
                        mOGN.setTextLabelBackgroundColor(Color.TRANSPARENT);
                        mOGN.setTextLabelForegroundColor(OGNcolorV);
                        mOGN.setTextLabelFontSize(36);
                        mOGN.setTitle("Reg: " + freg + "\nGPS speed: " + fspeed + " km/h\nAltitude: " + falt + " m\nAvatar: "+ avatar +"\nLast seen: " + (gpsTime - time) / 1000 +" s");
                        mOGN.setTextIcon("     " + freg);
                        mOGN.setAnchor(0.0f, 1.0f);
                        mapView.getOverlays().add(mOGN);
                        mOGNs.add(mOGN);
                        mOGN = new Marker(mapView);
                        mOGN.setPosition(new GeoPoint(flat, flon));
                        mOGN.setTextLabelBackgroundColor(Color.TRANSPARENT);
                        mOGN.setTextLabelForegroundColor(OGNcolorV);
                        mOGN.setTextLabelFontSize(36);
                        mOGN.setTitle("Reg: " + freg + "\nGPS speed: " + fspeed + " km/h\nAltitude: " + falt + " m\nAvatar: "+ avatar +"\nLast seen: " + (gpsTime - time) / 1000 +" s");
                        // Example: falt 800 and myAltitude 650.4 give 149 and the text "
                        // +149m"; falt 500 gives -150 and "     -150m", where the minus sign takes
                        // the place of the plus.
                        int altDiff = (int) (falt - myAltitude);
                        if (altDiff >= 0) {
                            mOGN.setTextIcon("    +" + altDiff + "m");
                        } else {
                            mOGN.setTextIcon("     " + altDiff + "m");
                        }
                        mOGN.setAnchor(0.0f, 0.0f);
                        mapView.getOverlays().add(mOGN);
                        mOGNs.add(mOGN);
                    }
                }
            }
            // Only a response that parsed to the end clears the OGN error counter.
            NetErrorOGN = 0;
        }

        // On failure the feed backs off to FailureTimeout ticks, shows the toast only on the first
        // consecutive failure, and removes its markers so no outdated aircraft stay on the map.
        @Override
        public void onError(Exception e) {
            if (mapView == null) return;
            if (updateInterval < FailureTimeout) {
                currentUpdateInterval = FailureTimeout;
            }
            if(NetErrorOGN==0) {
                Toast.makeText(getApplicationContext(), "Problemos su OGNs serveriu", Toast.LENGTH_LONG).show();
            }
            NetErrorOGN++;
            for (Marker m : mOGNs) //Cleaning Markers
            {
                mapView.getOverlays().remove(m);
            }
        }
    });
}

/**
 * Cancel stops further ticks and purge drops the cancelled task from the timer's queue; this
 * assumes startTimer has already run.
 */
public void stopTimer() {
    timer.cancel();
    timer.purge();
}

/**
 * Called on every tick and by the north button.
 */
public void renewMap() {
    if (followMe) mapView.getController().setCenter(new GeoPoint(Lat, Lon));
    if (gpsfix) showMyLocation();
}

/**
 * Rebuilds the waypoint line and the own marker from scratch on each call; the previous marker and
 * line are removed first so only one of each is on the map.
 */
public void showMyLocation() {
    GeoPoint point = new GeoPoint(Lat, Lon);
    TextView northDir = findViewById(R.id.northDir);
    ImageButton northButton = findViewById(R.id.northButton);
    wayPLine.setColor(Color.argb(128, 0, 0, 0));
    wayPLine.setWidth(7);
    mapView.getOverlays().remove(wayPLine);
    wayPoints.clear();
    // The line is drawn only when a waypoint is set, and always starts at the current position.
    if (wayPLat != 200 && wayPLon != 200) {
        wayPoints.add(point);
        GeoPoint wPoint = new GeoPoint(wayPLat, wayPLon);
        wayPoints.add(wPoint);
        wayPLine.setPoints(wayPoints);
        mapView.getOverlays().add(wayPLine);
    }
    for (Marker m : mLocations) //Cleaning Markers
    {
        mapView.getOverlays().remove(m);
    }
    mLocation = new Marker(mapView);
    // Below minLogSpeed the walking icon replaces the avatar; myAvatar values 0 to 7 pick an icon
    // and any other value leaves the default marker icon.
    if ((mySpeed * 3.6) < minLogSpeed) {
        mLocation.setIcon(getResources().getDrawable(R.drawable.ic_walk));
    } else {
        switch (myAvatar) {
            case 0:
                mLocation.setIcon(getResources().getDrawable(R.drawable.ic_airplane));
                break;
            case 1:
                mLocation.setIcon(getResources().getDrawable(R.drawable.ic_biplane));
                break;
            case 2:
                mLocation.setIcon(getResources().getDrawable(R.drawable.ic_drone));
                break;
           case 3:
                mLocation.setIcon(getResources().getDrawable(R.drawable.ic_glider));
                break;
            case 4:
                mLocation.setIcon(getResources().getDrawable(R.drawable.ic_helicopter));
                break;
           case 5:
                mLocation.setIcon(getResources().getDrawable(R.drawable.ic_paraglider));
                break;
           case 6:
                mLocation.setIcon(getResources().getDrawable(R.drawable.ic_air_balloon));
                break;
           case 7:
                mLocation.setIcon(getResources().getDrawable(R.drawable.ic_ufo));
                break;
        }
    }
    // mutate gives this drawable its own state, so the tint does not change other users of the
    // same resource.
    mLocation.getIcon().mutate().setTint(MANOcolorV);
    mLocation.setRotation(0);
    mLocation.setAnchor(0.5f, 0.5f);
    // No info window, so tapping the own marker opens nothing.
    mLocation.setInfoWindow(null);
    mLocation.setPosition(point);
    // Example with myBearing 90: north-up keeps the map at 0 and turns the marker to 270, so it
    // points east; otherwise the map and north button turn to 270 and the marker stays at 0,
    // pointing up.
    if(fixNorth)
    {
        mapView.setMapOrientation(0);
        northButton.setRotation(0);
        northDir.setText("N");
        mLocation.setRotation(360 - myBearing);
    } else {
        mapView.setMapOrientation(360 - myBearing);
        northDir.setText("");
        northButton.setRotation(360 - myBearing);
        mLocation.setRotation(0);
    }
    mapView.getOverlays().add(mLocation);
    mLocations.add(mLocation);
}

/**
 * Registers for GPS updates only when the GPS provider is on and at least one of the three
 * location permissions is granted; otherwise nothing is registered until the next onResume calls
 * this again.
 */
private void gpsStart() {
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    if (!gpsEnabled) {
        Toast.makeText(getBaseContext(), "GPS OFF", Toast.LENGTH_LONG).show();
    } else {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Updates at most once per 1000 ms with no minimum distance, delivered to
        // onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }
}

/**
 * Clearing gpsfix stops the timer from drawing and sending until a new fix arrives.
 */
private void gpsStop() {
    locationManager.removeUpdates(this);
    gpsfix = false;
}

/**
 * Applies the zoom limits read from preferences and hides the built-in zoom controls, since the
 * screen has its own plus and minus buttons.
 */
public void mapSetup() {
    mapView = findViewById(R.id.mapview);
    mapView.getController().setZoom(zoom);
    mapView.setTilesScaledToDpi(true);
    mapView.setMinZoomLevel( (double)zoomMin);
    mapView.setMaxZoomLevel( (double)zoomMax);
    mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
    mapView.setClickable(true);
}

/**
 * With setCentred, an offset of half the screen width centres the scale bar horizontally; the
 * background is white at alpha 80.
 */
private void addScaleBar() {
    DisplayMetrics dm = getResources().getDisplayMetrics();
    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
    ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(mapView);
    scaleBarOverlay.setCentred(true);
    scaleBarOverlay.setTextSize(48f);
    scaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 20);
    scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
    Paint barPaint = new Paint();
    barPaint.setColor(Color.WHITE);
    barPaint.setAlpha(80);
    scaleBarOverlay.setBackgroundPaint(barPaint);
    mapView.getOverlayManager().add(scaleBarOverlay);
}

private void callPagalba() {
    startActivity(new Intent(this, Pagalba.class));
}

/**
 * Hides a zoom button when the saved zoom is already at that limit and centres the map on the
 * saved center.
 */
private void viewAtBeginning() {
    ImageView noSever = findViewById(R.id.noServer);
    noSever.setVisibility(View.INVISIBLE);
    ImageButton buttonm = findViewById(R.id.zoomMinusButton);
    if (zoom <= zoomMin) buttonm.setVisibility(View.INVISIBLE);
    ImageButton buttonp = findViewById(R.id.zoomPlusButton);
    if (zoom >= zoomMax) buttonp.setVisibility(View.INVISIBLE);
    mapView.getController().setCenter(new GeoPoint(cLat, cLon));
}

private void zoomInfoInvisible() {
    TextView zoomInfo = findViewById(R.id.zoomInfo);
    zoomInfo.setVisibility(View.INVISIBLE);
}

/**
 * Wires the info text, menu, layer, mail, zoom, my-location and north buttons and the map's touch
 * listener; each listener changes the shared fields that renewMap and onLocationChanged read.
 */
private void buttonSetup() {
    ImageView noSever = findViewById(R.id.noServer);
    noSever.setVisibility(View.INVISIBLE);
    TextView InfoView = findViewById(R.id.textViewInfo);
    // Switches the info text between 170 and 500 pixels high; the text itself changes to the
    // matching layout on the next location fix.
    InfoView.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (InfoViewLarge == false) {
                InfoView.getLayoutParams().height = 500;
                InfoViewLarge = true;
            } else {
                InfoView.getLayoutParams().height = 170;
                InfoViewLarge = false;
            }
        }
    });
    // Returning false lets a normal click follow after the long click.
    InfoView.setOnLongClickListener(new View.OnLongClickListener(){
        @Override
        public boolean onLongClick(View v) {
            Toast.makeText(MainActivity.this, "TODO: Avarinis Tikslo keitimas iki artimiausio \u017einomo aerodromo", Toast.LENGTH_SHORT).show();
            return false;
        }
    });

    ImageButton LayersButton = findViewById(R.id.Layers);
    // Cycles 0, 1, 2, 3, 0 and rebuilds the map, which clears all overlays; the own marker returns
    // on the next tick and aircraft on their next refresh.
    LayersButton.setOnClickListener(v -> {
        map += 1;
        if (map == 4) map = 0;
        mapStyleSetup();
    });

    ImageButton MailButton = findViewById(R.id.Mail);
    MailButton.setOnClickListener(v -> {
        Intent chatPage = new Intent(this, ChatActivity.class);
        startActivity(chatPage);
    });

    ImageButton MenuButton = findViewById(R.id.Menu);
    // The menu is inflated on each press, and the check marks are set from the current fields
    // before it shows.
    MenuButton.setOnClickListener(v -> {
        PopupMenu popup = new PopupMenu(this, MenuButton);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.main_menu, popup.getMenu());
        MenuItem item2 = popup.getMenu().findItem(R.id.AUTOzoomS);
        item2.setChecked(AUTOzoomS);
        MenuItem item5 = popup.getMenu().findItem(R.id.app_bar_switch);
        item5.setChecked(Bswitch);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by their title text, so a renamed title in the menu resource
                // no longer reaches its case.
                String menuItem = (String) item.getTitle();
                switch (menuItem) {
                    case "Pagalba":
                        callPagalba();
                        break;
                    case "Nustatymai":
                        callNustatymai();
                        break;
                    case "AUTO zoom":
                        AUTOzoomS = !AUTOzoomS;
                        item.setChecked(AUTOzoomS);
                        break;
                    case "Switch":
                        Bswitch = !Bswitch;
                        item.setChecked(Bswitch);
                        break;
                }
                return true;
            }
        });
        popup.show();
    });

    ImageButton buttonm = findViewById(R.id.zoomMinusButton);
    ImageButton buttonp = findViewById(R.id.zoomPlusButton);
    TextView zoomInfo = findViewById(R.id.zoomInfo);
    // Hides the zoom text 3000 ms after the last zoom press; removing the pending runnable before
    // posting restarts the delay on repeated presses.
    Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            zoomInfoInvisible();
        }
    };
    Handler myHandler = new Handler();
    int TIME_TO_WAIT = 3000;

    // The listener gets the same views, handler, runnable and delay that zoomMinusClick takes.
    buttonm.setOnClickListener(new ButtonSetupClickListener(this, buttonm, buttonp, zoomInfo, myHandler, myRunnable, TIME_TO_WAIT));
    // Example: zoom 17.5 with a step of 1 becomes 18.5 and is clamped to 18, and the plus button
    // is hidden.
    buttonp.setOnClickListener(v -> {
        zoom += ZoomZingsnis;
        if (zoom > zoomMax) zoom = zoomMax;
        // Zooming by hand within AutoZoomAtstumas of the waypoint turns auto zoom off, so the
        // manual level stays.
        if (getDistance(wayPLat, wayPLon, Lat, Lon) < AutoZoomAtstumas) AUTOzoomS = false;
        mapView.getController().setZoom(zoom);
        if (zoom == zoomMax) buttonp.setVisibility(View.INVISIBLE);
        buttonm.setVisibility(View.VISIBLE);
        zoomInfo.setText("Zoom:" + zoom);
        zoomInfo.setVisibility(View.VISIBLE);
        myHandler.removeCallbacks(myRunnable);
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT);
    });
    ImageButton myLocationButton = findViewById(R.id.myLocationButton);
    // The button is shown only while the map is not following the position.
    if (followMe) myLocationButton.setVisibility(View.INVISIBLE);
    else myLocationButton.setVisibility(View.VISIBLE);
    myLocationButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!followMe) {
                followMe = true;
                myLocationButton.setVisibility(View.INVISIBLE);
                mapView.getController().setCenter(new GeoPoint(Lat, Lon));
            }
        }
    });
    ImageButton fixNorthButton = findViewById(R.id.northButton);
    TextView northDir = findViewById(R.id.northDir);
    if(fixNorth) {
        northDir.setVisibility(View.VISIBLE);
    }
    else {
        northDir.setVisibility(View.INVISIBLE);
    }
    fixNorthButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fixNorth = !fixNorth;
            if (fixNorth) {
                northDir.setVisibility(View.VISIBLE);
            } else {
                northDir.setVisibility(View.INVISIBLE);
            }
            // Redraws at once instead of waiting for the next tick.
            renewMap();
        }
    });

    // Any drag stops following; returning false lets the map still pan.
    mapView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    followMe = false;
                    myLocationButton.setVisibility(View.VISIBLE);
                    break;
            }
            return false;
        }
    });
}

/**
 * Mirror of the plus listener. Example: zoom 3.5 with a step of 1 becomes 2.5, is clamped to
 * zoomMin 3, and the minus button is hidden.
 */
public void zoomMinusClick(ImageButton buttonm, ImageButton buttonp, TextView zoomInfo, Handler myHandler, Runnable myRunnable, int TIME_TO_WAIT, View v) {
    zoom -= ZoomZingsnis;
    if (zoom < zoomMin) zoom = zoomMin;
    if (getDistance(wayPLat, wayPLon, Lat, Lon) < AutoZoomAtstumas) AUTOzoomS = false;
    mapView.getController().setZoom(zoom);
    if (zoom == zoomMin) buttonm.setVisibility(View.INVISIBLE);
    buttonp.setVisibility(View.VISIBLE);
    zoomInfo.setText("Zoom:" + zoom);
    zoomInfo.setVisibility(View.VISIBLE);
    myHandler.removeCallbacks(myRunnable);
    myHandler.postDelayed(myRunnable, TIME_TO_WAIT);
}

/**
 * Shows a popup pre-filled with the long-pressed coordinates. OK stores the edited values as the
 * waypoint, Cancel clears it back to the 200 marker value, and both redraw at once through
 * showMyLocation.
 */
public void wayPoint(double wlat, double wlon) {
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View popupView = inflater.inflate(R.layout.popup_waypoint, null);
    int width = LinearLayout.LayoutParams.WRAP_CONTENT;
    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
    boolean focusable = true;
    // Focusable lets the edit fields take keyboard input.
    final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    final EditText ETlat = popupView.findViewById(R.id.wlat);
    final EditText ETlon = popupView.findViewById(R.id.wlon);
    ETlat.setText(String.valueOf(wlat));
    ETlon.setText(String.valueOf(wlon));
    Button bOK = popupView.findViewById(R.id.bOK);
    bOK.setOnClickListener(v -> {
        float lat, lon;
        try {
            // Values are parsed as float, so the stored waypoint keeps about seven significant
            // digits.
            lat = Float.parseFloat(String.valueOf(ETlat.getText()));
            lon = Float.parseFloat(String.valueOf(ETlon.getText()));
        } catch (NumberFormatException e) {
            return; // not a number: nothing is saved and the popup stays open
        }
        Toast.makeText(getApplicationContext(), "I\u0161saugotas tikslas", Toast.LENGTH_LONG).show();
        wayPLat = lat;
        wayPLon = lon;
        showMyLocation();
        popupWindow.dismiss();
    });
    Button bCancel = popupView.findViewById(R.id.bCancel);
    bCancel.setOnClickListener(v -> {
        Toast.makeText(getApplicationContext(), "I\u0161trintas tikslas", Toast.LENGTH_LONG).show();
        // 200 in both coordinates means no waypoint everywhere else in the class.
        wayPLat = 200;
        wayPLon = 200;
        showMyLocation();
        popupWindow.dismiss();
    });

}

private void callNustatymai() {
    startActivity(new Intent(this, Nustatymai.class));
}

private void callFirstTime() {
    startActivity(new Intent(this, FirstTime.class));
}

/**
 * Clears every overlay and rebuilds the map for the current style: 0 is the MAPNIK tiles with
 * airfields, 1 is satellite imagery with airfields, 2 is MAPNIK with the OpenAIP overlay, and 3 is
 * imagery with that overlay. Airfields are drawn only in styles 0 and 1.
 */
private void mapStyleSetup() {
    mapView.getOverlays().clear();
    switch (map) {
        case 0:
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            drawAirfields();
            break;
        case 1:
            // Imagery tiles are requested in zoom/y/x order.
            mapView.setTileSource(new OnlineTileSourceBase("ESRIsat", 0, 18, 256, ".png", new String[]{"https://server.arcgisonline.com"}) {
                @Override
                public String getTileURLString(long pMapTileIndex) {
                    return getBaseUrl() + "/ArcGIS/rest/services/World_Imagery/MapServer/tile/" + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex);
                }
            });
            drawAirfields();
            break;
        case 2:
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            // The overlay source serves zoom levels 4 to 14 and takes x/y from two base URLs.
            MapTileProviderBasic provider = new MapTileProviderBasic(this, new OnlineTileSourceBase("OpenAIP", 4, 14, 256, ".png", new String[]{"https://1.tile.maps.openaip.net/geowebcache/service/tms/1.0.0/openaip_basemap@EPSG%3A900913@png/", "https://2.tile.maps.openaip.net/geowebcache/service/tms/1.0.0/openaip_basemap@EPSG%3A900913@png/"}) {
                @Override
                public String getTileURLString(long aTile) {
                    int z = MapTileIndex.getZoom(aTile);
                    int y = MapTileIndex.getY(aTile);
                    // The overlay counts tile rows from the bottom, so y is flipped: at zoom 10
                    // row 300 becomes 1024 - 300 - 1 = 723.
                    int f = (int) Math.pow(2, z) - y - 1;
                    return getBaseUrl() + MapTileIndex.getZoom(aTile) + "/" + MapTileIndex.getX(aTile) + "/" + f + ".png";
                }
            });
            // Transparent loading colours let the base map show where overlay tiles are still
            // missing.
            TilesOverlay layer = new TilesOverlay(provider, this);
            layer.setLoadingBackgroundColor(Color.TRANSPARENT);
            layer.setLoadingLineColor(Color.TRANSPARENT);
            mapView.getOverlays().add(layer);
            break;
        case 3:
            mapView.setTileSource(new OnlineTileSourceBase("ESRIsat", 0, 18, 256, ".png", new String[]{"https://server.arcgisonline.com"}) {
                @Override
                public String getTileURLString(long pMapTileIndex) {
                    return getBaseUrl() + "/ArcGIS/rest/services/World_Imagery/MapServer/tile/" + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex);
                }
            });
            MapTileProviderBasic provider1 = new MapTileProviderBasic(this, new OnlineTileSourceBase("OpenAIP", 4, 14, 256, ".png", new String[]{"https://1.tile.maps.openaip.net/geowebcache/service/tms/1.0.0/openaip_basemap@EPSG%3A900913@png/", "https://2.tile.maps.openaip.net/geowebcache/service/tms/1.0.0/openaip_basemap@EPSG%3A900913@png/"}) {
                @Override
                public String getTileURLString(long aTile) {
                    int z = MapTileIndex.getZoom(aTile);
                    int y = MapTileIndex.getY(aTile);
                    int f = (int) Math.pow(2, z) - y - 1;
                    return getBaseUrl() + MapTileIndex.getZoom(aTile) + "/" + MapTileIndex.getX(aTile) + "/" + f + ".png";
                }
            });
            TilesOverlay layer1 = new TilesOverlay(provider1, this);
            layer1.setLoadingBackgroundColor(Color.TRANSPARENT);
            layer1.setLoadingLineColor(Color.TRANSPARENT);
            mapView.getOverlays().add(layer1);
            break;
    }
    // The clear above removed the scale bar and the long-press receiver, so both are added again.
    addScaleBar();
    LongPress();
}

/**
 * Stores the new fix, sets the zoom, and writes the info text. With auto zoom on and a waypoint
 * set, the zoom runs from zoom at AutoZoomAtstumas down to zoomMax at MaxAutoZoomAtstumas along a
 * square-root curve.
 */
@Override
public void onLocationChanged(Location location) {
    Lat = location.getLatitude();
    Lon = location.getLongitude();
    if (AUTOzoomS && wayPLat != 200 && wayPLon != 200 && (getDistance(wayPLat, wayPLon, Lat, Lon) >= AutoZoomAtstumas)) {
        mapView.getController().setZoom(zoom);
    }
    if (AUTOzoomS && wayPLat != 200 && wayPLon != 200 && (getDistance(wayPLat, wayPLon, Lat, Lon) < AutoZoomAtstumas) && (getDistance(wayPLat, wayPLon, Lat, Lon) > MaxAutoZoomAtstumas)) {
        // Example with zoom 10, zoomMax 18, range 5000 to 500 m, and 2750 m to go: 18 - 8 /
        // sqrt(4500) * sqrt(2250) = 18 - 5.66, about 12.34.
        mapView.getController().setZoom(zoomMax-(zoomMax-zoom)/Math.sqrt(AutoZoomAtstumas-MaxAutoZoomAtstumas)*Math.sqrt(Math.abs(MaxAutoZoomAtstumas-getDistance(wayPLat, wayPLon, Lat, Lon))));
    }
    if (AUTOzoomS && wayPLat != 200 && wayPLon != 200 && (getDistance(wayPLat, wayPLon, Lat, Lon) <= MaxAutoZoomAtstumas)) {
        mapView.getController().setZoom(zoomMax);
    }
    // Without auto zoom the map returns to the user's chosen zoom on every fix.
    if (!AUTOzoomS) mapView.getController().setZoom(zoom);
    myAltitude = location.getAltitude();
    mySpeed = location.getSpeed();
    // At or below 0.5 m/s the previous bearing is kept.
    if (mySpeed > 0.5) myBearing = location.getBearing();
    gpsTime = location.getTime();
    gpsfix = true;
    TextView textViewInfo = findViewById(R.id.textViewInfo);
    // Six cases set the text from InfoViewLarge, whether a waypoint is set and whether the speed
    // is above 0.5 m/s. The time to the waypoint is distance divided by speed in seconds: 12000 m
    // at 50 m/s is 240 s, shown as "4:0 min:sec" with the seconds unpadded.
    if ((!InfoViewLarge) && (wayPLat == 200) && (wayPLon == 200)) textViewInfo.setText("GPS V: " + (int) (mySpeed * 3.6) + " km/h  GPS Bearing: " + (int) (myBearing) + " Altitude: " + (int) (myAltitude) + " m");
    // DecimalFormat "##.##" shows at most two decimals, so 7500 m prints as "7.5".
    if ((!InfoViewLarge) && (wayPLat != 200) && (wayPLon != 200) && (mySpeed > 0.5)) textViewInfo.setText("Distance: " + new DecimalFormat("##.##").format(getDistance(wayPLat, wayPLon, Lat, Lon) / 1000) + " km  Bearing: " + (int) (getBearing(Lat, Lon, wayPLat, wayPLon)) + "\nTime: " + (int) (getDistance(wayPLat, wayPLon, Lat, Lon) / mySpeed / 60) + ":" + (int) (getDistance(wayPLat, wayPLon, Lat, Lon) / mySpeed % 60) + " min:sec");
    if ((!InfoViewLarge) && (wayPLat != 200) && (wayPLon != 200) && (mySpeed <= 0.5)) textViewInfo.setText("Distance: " + new DecimalFormat("##.##").format(getDistance(wayPLat, wayPLon, Lat, Lon) / 1000) + " km  Bearing: " + (int) (getBearing(Lat, Lon, wayPLat, wayPLon)) + "\nTime: - min:sec");
    if ((InfoViewLarge) && (wayPLat == 200) && (wayPLon == 200)) textViewInfo.setText("GPS V: " + (int) (mySpeed * 3.6) + " km/h  GPS Bearing: " + (int) (myBearing) + " Altitude: " + (int) (myAltitude) + " m");
    if ((InfoViewLarge) && (wayPLat != 200) && (wayPLon != 200) && (mySpeed > 0.5)) textViewInfo.setText("GPS V: " + (int) (mySpeed * 3.6) + " km/h  GPS Bearing: " + (int) (myBearing) + " Altitude: " + (int) (myAltitude) + " m\nDistance: " + new DecimalFormat("##.##").format(getDistance(wayPLat, wayPLon, Lat, Lon) / 1000) + " km  Bearing: " + (int) (getBearing(Lat, Lon, wayPLat, wayPLon)) + "\nTime: " + (int) (getDistance(wayPLat, wayPLon, Lat, Lon) / mySpeed / 60) + ":" + (int) (getDistance(wayPLat, wayPLon, Lat, Lon) / mySpeed % 60) + " min:sec");
    if ((InfoViewLarge) && (wayPLat != 200) && (wayPLon != 200) && (mySpeed <= 0.5)) textViewInfo.setText("GPS V: " + (int) (mySpeed * 3.6) + " km/h  GPS Bearing: " + (int) (myBearing) + " Altitude: " + (int) (myAltitude) + " m\nDistance: " + new DecimalFormat("##.##").format(getDistance(wayPLat, wayPLon, Lat, Lon) / 1000) + " km  Bearing: " + (int) (getBearing(Lat, Lon, wayPLat, wayPLon)) + "\nTime: - min:sec");
}

/**
 * Finds the smallest box that holds both a square of warningDist times 1.05 around the own
 * position and the visible map. Requests then always cover the warning range when zoomed in and
 * the whole view when zoomed out.
 */
public void mapBox() {
    Float lata[] = {(float) 0, (float) 0, (float) 0, (float) 0, (float) 0, (float) 0};
    Float lona[] = {(float) 0, (float) 0, (float) 0, (float) 0, (float) 0, (float) 0};
    // Example: warningDist 1000 gives 1050 m; at latitude 55 that is about 0.0094 degrees north
    // and south and about 0.0165 degrees east and west.
    Float Rezultatas[] = movePoint(Lat, Lon, warningDist * 1.05, 0);
    lata[0] = Rezultatas[0];
    lona[0] = Rezultatas[1];
    Float Rezultatas1[] = movePoint(Lat, Lon, warningDist * 1.05, 90);
    lata[1] = Rezultatas1[0];
    lona[1] = Rezultatas1[1];
    Rezultatas1 = movePoint(Lat, Lon, warningDist * 1.05, 180);
    lata[2] = Rezultatas1[0];
    lona[2] = Rezultatas1[1];
    Float Rezultatas2[] = movePoint(Lat, Lon, warningDist * 1.05, 270);
    lata[3] = Rezultatas2[0];
    lona[3] = Rezultatas2[1];
    // Indexes 4 and 5 hold the visible map's edges, so the loop below treats them like the four
    // moved points.
    lata[4] = (float) mapView.getBoundingBox().getLatNorth();
    lata[5] = (float) mapView.getBoundingBox().getLatSouth();
    lona[4] = (float) mapView.getBoundingBox().getLonEast();
    lona[5] = (float) mapView.getBoundingBox().getLonWest();
    LatNorth = lata[0];
    LatSouth = lata[0];
    LonEast = lona[0];
    LonWest = lona[0];
    // Plain minimum and maximum over the six points give the four edges.
    for (int i = 1; i < 6; i++) {
        if (LatNorth < lata[i]) LatNorth = lata[i];
        if (LatSouth > lata[i]) LatSouth = lata[i];
        if (LonEast < lona[i]) LonEast = lona[i];
        if (LonWest > lona[i]) LonWest = lona[i];
    }
}

/**
 * Moves a point along a great circle on a sphere of radius 6371000 m and returns latitude and
 * longitude in degrees as floats. Example: from 0,0 going 111195 m at bearing 90 gives about 0,1.
 */
static Float[] movePoint(double latitude, double longitude, double distanceInMetres, double bearing) {
    double brngRad = toRadians(bearing);
    double latRad = toRadians(latitude);
    double lonRad = toRadians(longitude);
    int earthRadiusInMetres = 6371000;
    // Distance as an angle in radians: 1050 m is about 0.000165 rad.
    double distFrac = distanceInMetres / earthRadiusInMetres;
    double latitudeResult = asin(sin(latRad) * cos(distFrac) + cos(latRad) * sin(distFrac) * cos(brngRad));
    double a = atan2(sin(brngRad) * sin(distFrac) * cos(latRad), cos(distFrac) - sin(latRad) * sin(latitudeResult));
    // Brings longitude into the range -180 to 180: 179.99 plus 0.02 degrees gives -179.99.
    double longitudeResult = (lonRad + a + 3 * PI) % (2 * PI) - PI;
    Float Rezultatas[] = {(float) toDegrees(latitudeResult), (float) toDegrees(longitudeResult)};
    return Rezultatas;
}

/**
 * GPS and the timer stop before saveIni so no tick or fix changes state while it is written; the
 * background service then starts.
 */
@Override
protected void onPause() {
    super.onPause();
    gpsStop();
    stopTimer();
    // saveIni reads mapView's center, so it must run while the map still exists.
    saveIni();
    startService();
}

/**
 * Re-reads preferences to pick up anything written while paused, applies them to orientation, zoom
 * and markers, then restarts GPS and the timer and stops the background service while the screen
 * is visible.
 */
@Override
protected void onResume() {
    super.onResume();
    readIni();
    // Format 0 means portrait and any other value landscape.
    if (myFormat == 0) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // The zoom limits may have changed, so zoom is clamped again before it is applied.
    if (zoom < zoomMin) zoom = zoomMin;
    if (zoom > zoomMax) zoom = zoomMax;
    mapView.getController().setZoom(zoom);
    ImageButton buttonm = findViewById(R.id.zoomMinusButton);
    ImageButton buttonp = findViewById(R.id.zoomPlusButton);
    // Buttons are only made visible here; a button at its limit keeps its earlier visibility.
    if (zoomMax > zoom) buttonp.setVisibility(View.VISIBLE);
    if (zoomMin < zoom) buttonm.setVisibility(View.VISIBLE);
    // While FirstTime is true the FirstTime screen opens; after that, missing name, username or
    // password opens the settings screen, and permissions are requested.
    if (FirstTime) {
        callFirstTime();
    }
    if (!FirstTime && (myName.equals("") || myPassword.equals("") || myUsername.equals(""))) {
        callNustatymai();
    }
    if (!FirstTime) reqPermission();
    // Markers of a feed turned off while paused are removed now, since that feed will no longer
    // refresh them.
    if (ANBO == false) for (Marker m : mANBOs) //Cleaning ANBO Markers
    {
        mapView.getOverlays().remove(m);
    }
    if (adsb == false) for (Marker m : mFR24s) //Cleaning FR24 Markers
    {
        mapView.getOverlays().remove(m);
    }
    if (ogn == false) for (Marker m : mOGNs) //Cleaning OGN Markers
    {
        mapView.getOverlays().remove(m);
    }
    ImageView msgImage = findViewById(R.id.Mail);
    if (current_id < last_id) {
        msgImage.setImageResource(R.drawable.ic_new_mail);
    } else {
        msgImage.setImageResource(R.drawable.ic_mail);
    }

    // GPS starts before the timer so a fix can arrive before the first tick.
    gpsStart();
    startTimer();
    stopService();
}

/**
 * Nulling mapView is the signal the network callbacks check to drop responses that arrive after
 * the screen is gone.
 */
@Override
public void onDestroy() {
    super.onDestroy();
    stopService();
    if (mapView != null) {
        mapView.onDetach();
    }
    mapView = null;
    // Removes the listener again, since GPS updates hold a reference to this activity.
    locationManager.removeUpdates(this);
    locationManager = null;
}

/**
 * Starts the BgActivity service through Context.startService; onPause calls this and onResume
 * stops it.
 */
public void startService() {
    Intent i = new Intent(this, BgActivity.class);
    startService(i);
}

public void stopService() {
    Intent i = new Intent(this, BgActivity.class);
    stopService(i);
}

/**
 * Each key is read only when present, so a missing key leaves the current field value, which is
 * the initializer on the first read.
 */
private void readIni() {
    sharedpreferences = getSharedPreferences("mypref", Context.MODE_PRIVATE);
    if (sharedpreferences.contains("switchadsb")) {
        adsb = sharedpreferences.getBoolean("switchadsb", false);
    }
    if (sharedpreferences.contains("switchogn")) {
        ogn = sharedpreferences.getBoolean("switchogn", false);
    }
    if (sharedpreferences.contains("switchANBO")) {
        ANBO = sharedpreferences.getBoolean("switchANBO", false);
    }
    if (sharedpreferences.contains("warningDist")) {
        warningDist = sharedpreferences.getInt("warningDist", 1000);
    }
    if (sharedpreferences.contains("minLogSpeed")) {
        minLogSpeed = sharedpreferences.getInt("minLogSpeed", 0);
    }
    if (sharedpreferences.contains("Name")) {
        myName = sharedpreferences.getString("Name", "");
    }
    if (sharedpreferences.contains("Username")) {
        myUsername = sharedpreferences.getString("Username", "");
    }
    if (sharedpreferences.contains("Password")) {
        myPassword = sharedpreferences.getString("Password", "");
    }
    if (sharedpreferences.contains("updateInterval")) {
        updateInterval = sharedpreferences.getInt("updateInterval", 1);
    }
    if (sharedpreferences.contains("Avatar")) {
        myAvatar = sharedpreferences.getInt("Avatar", 0);
    }
    if (sharedpreferences.contains("Format")) {
        myFormat = sharedpreferences.getInt("Format", 0);
    }
    if (sharedpreferences.contains("map"))
        map = sharedpreferences.getInt("map", 0);
    if (sharedpreferences.contains("zoom"))
        zoom = sharedpreferences.getFloat("zoom", 10);
    if (sharedpreferences.contains("minZoom"))
        zoomMin = sharedpreferences.getInt("minZoom", 2);
    if (sharedpreferences.contains("maxZoom"))
        zoomMax = sharedpreferences.getInt("maxZoom", 18);
    if (sharedpreferences.contains("Lat"))
        Lat = sharedpreferences.getFloat("Lat", (float) 55.0);
    if (sharedpreferences.contains("Lon"))
        Lon = sharedpreferences.getFloat("Lon", (float) 24.0);
    if (sharedpreferences.contains("cLat"))
        cLat = sharedpreferences.getFloat("cLat", (float) 55.0);
    if (sharedpreferences.contains("cLon"))
        cLon = sharedpreferences.getFloat("cLon", (float) 24.0);
    // Resetting here drops any failure backoff left from before the pause.
    currentUpdateInterval = updateInterval;
    if (sharedpreferences.contains("followMe"))
        followMe = sharedpreferences.getBoolean("followMe", false);
    if (sharedpreferences.contains("myBearing"))
        myBearing = sharedpreferences.getFloat("myBearing", 0);
    if (sharedpreferences.contains("mySpeed"))
        mySpeed = sharedpreferences.getFloat("mySpeed", 0);
    if (sharedpreferences.contains("current_id"))
        current_id = sharedpreferences.getInt("current_id", 0);
    if (sharedpreferences.contains("firstTime"))
        firstTime = sharedpreferences.getBoolean("firstTime", true);
    if (sharedpreferences.contains("fixNorth"))
        fixNorth = sharedpreferences.getBoolean("fixNorth", true);
    if (sharedpreferences.contains("wayPLat"))
        wayPLat = sharedpreferences.getFloat("wayPLat", 200);
    if (sharedpreferences.contains("wayPLon"))
        wayPLon = sharedpreferences.getFloat("wayPLon", 200);
    if (sharedpreferences.contains("FirstTime"))
        FirstTime = sharedpreferences.getBoolean("FirstTime", true);
    if (sharedpreferences.contains("AUTOzoomS"))
        AUTOzoomS = sharedpreferences.getBoolean("AUTOzoomS", false);
    if (sharedpreferences.contains("ZoomZingsnis"))
        ZoomZingsnis = sharedpreferences.getFloat("ZoomZingsnis", 1);
    if (sharedpreferences.contains("NerodytiJeiguDaugiau"))
        NerodytiJeiguDaugiau = sharedpreferences.getInt("NerodytiJeiguDaugiau", 1000);
    if (sharedpreferences.contains("AutoZoomAtstumas"))
        AutoZoomAtstumas = sharedpreferences.getInt("AutoZoomAtstumas", 5000);
    if (sharedpreferences.contains("MaxAutoZoomAtstumas"))
        MaxAutoZoomAtstumas = sharedpreferences.getInt("MaxAutoZoomAtstumas", 500);
    if (sharedpreferences.contains("ADSBcolorV"))
        ADSBcolorV = sharedpreferences.getInt("ADSBcolorV", 0xFF0000FF);
    if (sharedpreferences.contains("OGNcolorV"))
        OGNcolorV = sharedpreferences.getInt("OGNcolorV", 0xFF8B008B);
    if (sharedpreferences.contains("ANBOcolorV"))
        ANBOcolorV = sharedpreferences.getInt("ANBOcolorV", 0xFF8B8BFF);
    if (sharedpreferences.contains("MANOcolorV"))
        MANOcolorV = sharedpreferences.getInt("MANOcolorV", 0xFF8BFF8B);
}

/**
 * Saves only the view and navigation state; the settings read in readIni are not written here.
 */
private void saveIni() {
    sharedpreferences = getSharedPreferences("mypref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedpreferences.edit();
    editor.putInt("map", map);
    editor.putFloat("zoom", zoom);
    editor.putFloat("Lat", (float) Lat);
    editor.putFloat("Lon", (float) Lon);
    // The map's real center is saved, so the view is restored where the user left it, whether or
    // not it followed the position.
    editor.putFloat("cLat", (float) mapView.getMapCenter().getLatitude());
    editor.putFloat("cLon", (float) mapView.getMapCenter().getLongitude());
    editor.putBoolean("followMe", followMe);
    editor.putFloat("mySpeed", mySpeed);
    editor.putFloat("myBearing", myBearing);
    editor.putBoolean("firstTime", firstTime);
    editor.putBoolean("fixNorth", fixNorth);
    editor.putFloat("wayPLat", (float) wayPLat);
    editor.putFloat("wayPLon", (float) wayPLon);
    editor.putBoolean("AUTOzoomS", AUTOzoomS);
    // commit writes synchronously and returns when the values are stored.
    editor.commit();
}

/**
 * Downloads the airfield file with up to five retries; on success it overwrites the saved file and
 * rebuilds the map so the new airfields appear. On failure the previously saved file remains and
 * is what drawAirfields reads.
 */
private void downloadAirfields() {
    AndroidHttpClient httpClient = new AndroidHttpClient("https://tracking-server.example/api/airfield.data");
    httpClient.setMaxRetries(5);
    ParameterMap params = httpClient.newParams();
    httpClient.get("", params, new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse httpResponse) {
            // The body is written as received; drawAirfields does the parsing.
            Toast.makeText(getApplicationContext(), "Gautas naujas airfield.data", Toast.LENGTH_SHORT).show();
            String res = httpResponse.getBodyAsString();
            ImageView noSever = findViewById(R.id.noServer);
            noSever.setVisibility(View.INVISIBLE);
            currentUpdateInterval = updateInterval;
            // getExternalFilesDir is the same folder drawAirfields reads from.
            try {
                File rootFolder = getApplicationContext().getExternalFilesDir(null);
                File dataFile = new File(rootFolder, "airfield.data");
                FileWriter writer = new FileWriter(dataFile);
                writer.write(res);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mapView != null) mapStyleSetup(); // null once the screen is destroyed
        }

        // The no-server icon set here lasts only until the next timer tick, which sets the icon
        // from the error counters.
        @Override
        public void onError(Exception e) {
            ImageView noSever = findViewById(R.id.noServer);
            noSever.setVisibility(View.VISIBLE);
            if (updateInterval < FailureTimeout) {
                currentUpdateInterval = FailureTimeout;
            }
            Toast.makeText(getApplicationContext(), "Nepavyksta atsisi\u0173sti airfield.data", Toast.LENGTH_SHORT).show();
        }
    });
}

/**
 * Asks the tracking server for the newest message id. A reply of exactly "last;" sets it to 0
 * without changing the icon; otherwise the second ';' piece is the id, so "last;42" gives 42 and,
 * with current_id 40, the new-mail icon.
 */
private void getLastMessageId() {
    AndroidHttpClient httpClient = new AndroidHttpClient("https://tracking-server.example/api/get_last_msg_nr.php");
    httpClient.setMaxRetries(1);
    ParameterMap params = httpClient.newParams();
    httpClient.get("", params, new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse httpResponse) {
            String res = httpResponse.getBodyAsString();
            currentUpdateInterval = updateInterval;
            // Exact comparison: a body with extra whitespace goes to the split branch instead.
            if (res.equals("last;")) {
                last_id = 0;
            } else {
                String[] gabalai = res.split(";");
                last_id = Integer.parseInt(gabalai[1]);
                ImageView msgImage = findViewById(R.id.Mail);
                if (current_id < last_id) {
                    msgImage.setImageResource(R.drawable.ic_new_mail);
                } else {
                    msgImage.setImageResource(R.drawable.ic_mail);
                }
            }
        }

        @Override
        public void onError(Exception e) {
            if (updateInterval < FailureTimeout) {
                currentUpdateInterval = FailureTimeout;
            }
            // Failures share the ANBO counter and toast with the other tracking-server requests.
            if(NetErrorANBO==0) {
                 Toast.makeText(getApplicationContext(), "Problemos su ANBO serveriu", Toast.LENGTH_LONG).show();
            }
            NetErrorANBO++;
        }
    });
}

/**
 * Sends the own fix and profile to the tracking server as GET parameters; the reply has the same
 * "last;" format as getLastMessageId and updates the mail icon in both branches.
 */
private void updateDataToServer() {
    AndroidHttpClient httpClient = new AndroidHttpClient("https://tracking-server.example/api/update.php");
    httpClient.setMaxRetries(1);
    // Spaces in username and name become underscores before sending.
    ParameterMap params = httpClient.newParams()
            .add("Username", myUsername.replace(" ", "_"))
            .add("Password", myPassword)
            .add("Lat", String.valueOf(Lat))
            .add("Lon", String.valueOf(Lon))
            .add("Altitude", String.valueOf(myAltitude))
            .add("Bearing", String.valueOf(myBearing))
            .add("Speed", String.valueOf(mySpeed))
            .add("Time", String.valueOf(gpsTime))
            .add("Name", myName.replace(" ", "_"))
            .add("Avatar", String.valueOf(myAvatar));
    httpClient.get("", params, new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse httpResponse) {
            String res = httpResponse.getBodyAsString();
            ImageView msgImage = findViewById(R.id.Mail);
            currentUpdateInterval = updateInterval;
            if (res.equals("last;")) {
                last_id = 0;
            } else {
                String[] gabalai = res.split(";");
                last_id = Integer.valueOf(gabalai[1]);
            }
            if (current_id < last_id) {
                msgImage.setImageResource(R.drawable.ic_new_mail);
            } else {
                msgImage.setImageResource(R.drawable.ic_mail);
            }
            // A successful upload also clears the ANBO error counter, since both use the same
            // server.
            NetErrorANBO = 0;
        }

        @Override
        public void onError(Exception e) {
            if (updateInterval < FailureTimeout) {
                currentUpdateInterval = FailureTimeout;
            }
            if(NetErrorANBO==0) {
                 Toast.makeText(getApplicationContext(), "Problemos su ANBO serveriu", Toast.LENGTH_LONG).show();
            }
            NetErrorANBO++;
        }
    });
}

/**
 * Requests other users from the tracking server inside the box and draws three markers for each
 * one, with the icon filled in ANBOcolorV when the report is under 60 s old and grey otherwise.
 */
private void getANBO(float east, float west, float north, float south) {
    AndroidHttpClient httpClient = new AndroidHttpClient("https://tracking-server.example/api/get_airplanes.php");
    httpClient.setMaxRetries(1);

    ParameterMap params = httpClient.newParams()
            .add("East", String.valueOf(east))
            .add("West", String.valueOf(west))
            .add("North", String.valueOf(north))
            .add("South", String.valueOf(south));
    httpClient.get("", params, new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse httpResponse) {
            if (mapView == null) return; // the screen is destroyed
            String res = httpResponse.getBodyAsString();
            currentUpdateInterval = updateInterval;
            for (Marker m : mANBOs) //Cleaning Markers
            {
                mapView.getOverlays().remove(m);
            }
            // Records are separated by '~' and the first piece is skipped; each record is
            // ';'-separated latitude, longitude, altitude in metres, bearing, speed in m/s, time
            // in ms, name, avatar code and username.
            String[] lektuvai = res.split("~");
            if (lektuvai.length>1) {
                for (int i =1; i < lektuvai.length; i++) {
                    String[] gabalai = lektuvai[i].split(";");
                    // These locals shadow the Lat and Lon fields inside the loop, so here they are
                    // the other user's position.
                    double Lat = Double.parseDouble(gabalai[0]);
                    double Lon = Double.parseDouble(gabalai[1]);
                    double Altitude = Double.parseDouble(gabalai[2]);
                    float Bearing = Float.parseFloat(gabalai[3]);
                    float Speed = Float.parseFloat(gabalai[4]);
                    long Time = Long.parseLong(gabalai[5]);
                    String Name = gabalai[6];
                    int Avatar = Integer.parseInt(gabalai[7]);
                    String Username = gabalai[8];
                    // The own username is skipped, as are reports six minutes old or older by
                    // gpsTime.
                    if (!myUsername.equals(Username)&&(gpsTime-Time)<ToOldToShow) {
                        mANBO = new Marker(mapView);
                        // The walking icon stays when the avatar code is not 0 to 7.
                        VectorMasterDrawable vectorMasterDrawable = new VectorMasterDrawable(getApplicationContext(), R.drawable.ic_walk);
                        switch (Avatar) {
                            case 0:
                                vectorMasterDrawable = new VectorMasterDrawable(getApplicationContext(), R.drawable.ic_airplane);
                                break;
                            case 1:
                                vectorMasterDrawable = new VectorMasterDrawable(getApplicationContext(), R.drawable.ic_biplane);
                                break;
                            case 2:
                                vectorMasterDrawable = new VectorMasterDrawable(getApplicationContext(), R.drawable.ic_drone);
                                break;
                            case 3:
                                vectorMasterDrawable = new VectorMasterDrawable(getApplicationContext(), R.drawable.ic_glider);
                                break;
                            case 4:
                                vectorMasterDrawable = new VectorMasterDrawable(getApplicationContext(), R.drawable.ic_helicopter);
                                break;
                            case 5:
                                vectorMasterDrawable = new VectorMasterDrawable(getApplicationContext(), R.drawable.ic_paraglider);
                                break;
                            case 6:
                                vectorMasterDrawable = new VectorMasterDrawable(getApplicationContext(), R.drawable.ic_air_balloon);
                                break;
                            case 7:
                                vectorMasterDrawable = new VectorMasterDrawable(getApplicationContext(), R.drawable.ic_ufo);
                                break;
                        }
                        // The colour goes on the drawable's path named "outline": a report 30000
                        // ms old uses ANBOcolorV, one 90000 ms old is grey and shows "Last seen:
                        // 90 s".
                        PathModel pathModel = vectorMasterDrawable.getPathModelByName("outline");
                        pathModel.setFillColor(((gpsTime - Time) < 60000) ? ANBOcolorV : Color.parseColor("#707070"));
                        mANBO.setIcon(vectorMasterDrawable);
                        mANBO.setAnchor(0.5f, 0.5f);
                        // Bearing follows the same 360-minus rotation used for the own marker.
                        mANBO.setRotation(360 - Bearing);
                        mANBO.setPosition(new GeoPoint(Lat, Lon));
                        mANBO.setFlat(true);
                        mANBO.setTitle("Reg: "+Name+"\nGPS speed: "+Integer.toString((int)(Speed*3.6))+" km/h\nAltitude: "+Integer.toString((int)(Altitude))+" m\nBearing: "+Integer.toString((int)(Bearing))+"\nLast seen: "+String.valueOf((gpsTime - Time) / 1000)+" s");
                        mapView.getOverlays().add(mANBO);
                        mANBOs.add(mANBO);
                        // Name label above the point through anchor 0,1, with speed converted from
                        // m/s: 25 m/s shows as 90 km/h.
                        mANBO = new Marker(mapView);
                        mANBO.setPosition(new GeoPoint(Lat, Lon));
                        mANBO.setTextLabelBackgroundColor(Color.TRANSPARENT);
                        mANBO.setTextLabelForegroundColor((gpsTime - Time) < 60000 ? ANBOcolorV : Color.parseColor("#707070"));
                        mANBO.setTextLabelFontSize(36);
                        mANBO.setTitle("Reg: "+Name+"\nGPS speed: "+Integer.toString((int)(Speed*3.6))+" km/h\nAltitude: "+Integer.toString((int)(Altitude))+" m\nBearing: "+Integer.toString((int)(Bearing))+"\nLast seen: "+String.valueOf((gpsTime - Time) / 1000)+" s");
                        mANBO.setTextIcon("       " + Name);
                        mANBO.setAnchor(0.0f, 1.0f);
                        mapView.getOverlays().add(mANBO);
                        mANBOs.add(mANBO);
                        mANBO = new Marker(mapView);
                        mANBO.setPosition(new GeoPoint(Lat, Lon));
                        mANBO.setTextLabelBackgroundColor(Color.TRANSPARENT);
                        mANBO.setTextLabelForegroundColor((gpsTime - Time) < 60000 ? ANBOcolorV : Color.parseColor("#707070"));
                        mANBO.setTextLabelFontSize(36);
                        mANBO.setTitle("Reg: "+Name+"\nGPS speed: "+Integer.toString((int)(Speed*3.6))+" km/h\nAltitude: "+Integer.toString((int)(Altitude))+" m\nBearing: "+Integer.toString((int)(Bearing))+"\nLast seen: "+String.valueOf((gpsTime - Time) / 1000)+" s");
                        // The altitude difference uses the own field myAltitude, which the locals
                        // do not shadow.
                        int altDiff = (int) (Altitude-myAltitude);
                        if (altDiff >= 0) {
                            mANBO.setTextIcon("      +" + Integer.toString(altDiff) + "m");
                        } else {
                            mANBO.setTextIcon("       " + Integer.toString(altDiff) + "m");
                        }
                        mANBO.setAnchor(0.0f, 0.0f);
                        mapView.getOverlays().add(mANBO);
                        mANBOs.add(mANBO);
                    }
                }
            }
            // Only a response that parsed to the end clears the counter.
            NetErrorANBO = 0;
        }

        // Same backoff, first-failure toast and marker removal as the other feeds.
        @Override
        public void onError(Exception e) {
            if (mapView == null) return;
            if (updateInterval < FailureTimeout) {
                currentUpdateInterval = FailureTimeout;
            }
            if(NetErrorANBO==0) {
                 Toast.makeText(getApplicationContext(), "Problemos su ANBO serveriu", Toast.LENGTH_LONG).show();
            }
            NetErrorANBO++;
            for (Marker m : mANBOs) //Cleaning Markers
            {
                mapView.getOverlays().remove(m);
            }
        }
    });
}

/**
 * Requests ADS-B aircraft inside the box from the fr24 feed and draws the same three markers as
 * the OGN feed, converting knots to km/h and feet to metres.
 */
public void fr24(float east, float west, float north, float south) {
    // The bounds are passed in the URL in the order north, south, west, east, joined by encoded
    // commas.
    AndroidHttpClient httpClient = new AndroidHttpClient("https://data-live.flightradar24.com/zones/fcgi/feed.js?faa=1&bounds=" + String.valueOf(north) + "%2C" + String.valueOf(south) + "%2C" + String.valueOf(west) + "%2C" + String.valueOf(east) + "&satellite=1&mlat=1&flarm=1&adsb=1&air=1&estimated=1&maxage=14400&gliders=1&ems=1");
    httpClient.setMaxRetries(1);
    ParameterMap params = httpClient.newParams();
    httpClient.get("", params, new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse httpResponse) {
            if (mapView == null) return; // the screen is destroyed
            String res = httpResponse.getBodyAsString();
            currentUpdateInterval = updateInterval;
            for (Marker m : mFR24s) //Cleaning Markers
            {
                mapView.getOverlays().remove(m);
            }
            // The body is split on '":' and pieces from index 3 on are treated as aircraft; each
            // is split on ',' and read by position: 1 latitude, 2 longitude, 3 track, 4 altitude
            // in feet, 5 speed in knots, 9 registration, 10 time in seconds.
            String[] lektuvai = res.split("\":");
            for (int i = 3; i < lektuvai.length; i++) {
                String[] Ldata = lektuvai[i].split(",");
                float flat = Float.parseFloat(Ldata[1]);
                float flon = Float.parseFloat(Ldata[2]);
                int fdir = Integer.parseInt(Ldata[3]);
                String freg = Ldata[9].replace("\"","");
                // When the registration is empty, field 13 is used as the label instead.
                if (freg.equals("")) freg = Ldata[13].replace("\"","");
                int fspeed = Integer.parseInt(Ldata[5]);
                int falt = Integer.parseInt(Ldata[4]);
                // Seconds are multiplied by 1000 to match gpsTime in milliseconds.
                long time = Long.valueOf(Ldata[10]) * 1000; //time last seen, in ms
                // No age filter here: an aircraft is drawn when its speed is above 0 and its
                // altitude in metres is under the cap. With a 1000 m cap, 3000 ft (914 m) is shown
                // and 3300 ft (1005 m) is not.
                if (fspeed > 0 && ((falt/3.2808) < NerodytiJeiguDaugiau)) {
                    mFR24 = new Marker(mapView);
                    mFR24.setIcon(getResources().getDrawable(R.drawable.airplane_fr24));
                    mFR24.setAnchor(0.5f, 0.5f);
                    mFR24.setRotation(360 - fdir);
                    mFR24.setPosition(new GeoPoint(flat, flon));
                    // 120 knots times 1.852 shows as 222 km/h.
                    mFR24.setTitle("Reg: "+freg+"\nGPS speed: "+Integer.toString((int)(fspeed*1.852))+" km/h\nAltitude: "+Integer.toString((int)(falt/3.2808))+" m\nLast seen: "+String.valueOf((gpsTime - time) / 1000)+" s");
                    mFR24.setFlat(true);
                    mapView.getOverlays().add(mFR24);
                    mFR24s.add(mFR24);
                    mFR24 = new Marker(mapView);
                    mFR24.setPosition(new GeoPoint(flat, flon));
                    mFR24.setTextLabelBackgroundColor(Color.TRANSPARENT);
                    mFR24.setTextLabelForegroundColor(ADSBcolorV);
                    mFR24.setTextLabelFontSize(36);
                    mFR24.setTitle("Reg: "+freg+"\nGPS speed: "+Integer.toString((int)(fspeed*1.852))+" km/h\nAltitude: "+Integer.toString((int)(falt/3.2808))+" m\nLast seen: "+String.valueOf((gpsTime - time) / 1000)+" s");
                    mFR24.setTextIcon("     "+freg);
                    mFR24.setAnchor(0.0f, 1.0f);
                    mapView.getOverlays().add(mFR24);
                    mFR24s.add(mFR24);
                    mFR24 = new Marker(mapView);
                    mFR24.setPosition(new GeoPoint(flat, flon));
                    mFR24.setTextLabelBackgroundColor(Color.TRANSPARENT);
                    mFR24.setTextLabelForegroundColor(ADSBcolorV);
                    mFR24.setTextLabelFontSize(36);
                    mFR24.setTitle("Reg: "+freg+"\nGPS speed: "+Integer.toString((int)(fspeed*1.852))+" km/h\nAltitude: "+Integer.toString((int)(falt/3.2808))+" m\nLast seen: "+String.valueOf((gpsTime - time) / 1000)+" s");
                    // Altitude difference in metres: 3000 ft against myAltitude 600 gives 314 and
                    // "    +314m".
                    int altDiff = (int) ((falt/3.2808) - myAltitude);
                    if (altDiff >= 0) {
                        mFR24.setTextIcon("    +" + Integer.toString(altDiff) + "m");
                    } else {
                        mFR24.setTextIcon("     " + Integer.toString(altDiff) + "m");
                    }
                    mFR24.setAnchor(0.0f, 0.0f);
                    mapView.getOverlays().add(mFR24);
                    mFR24s.add(mFR24);
                }
            }
            // Only a response that parsed to the end clears the ADS-B counter.
            NetErrorADSB = 0;
        }

        @Override
        public void onError(Exception e) {
            if (mapView == null) return;
            if (updateInterval < FailureTimeout) {
                currentUpdateInterval = FailureTimeout;
            }
            if(NetErrorADSB==0) {
                 Toast.makeText(getApplicationContext(), "Problemos su FR24s serveriu", Toast.LENGTH_LONG).show();
            }
            NetErrorADSB++;
            for (Marker m : mFR24s) //Cleaning Markers
            {
                mapView.getOverlays().remove(m);
            }
        }
    });
}
//---------------------------------------------------------------------PERMISSION

private void reqPermission() {
    // Asks for storage, location and network permissions through AskPermission with request code
    // 20; this activity receives every outcome through the callbacks below.
    new AskPermission.Builder(this)
            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION)
            .setCallback(this)
            .setErrorCallback(this)
            .request(REQUEST_PERMISSIONS);
}

/**
 * Nothing restarts GPS here; gpsStart runs again on the next onResume.
 */
@Override
public void onPermissionsGranted(int requestCode) {
}

@Override
public void onPermissionsDenied(int requestCode) {
    Toast.makeText(this, "Permissions Denied.", Toast.LENGTH_LONG).show();
}

/**
 * OK tells the library the rationale was shown so it can continue the request; Cancel only closes
 * the dialog.
 */
@Override
public void onShowRationalDialog(final PermissionInterface permissionInterface, int requestCode) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("We need permissions for this app.");
    builder.setPositiveButton("OK", (dialog12, which) -> permissionInterface.onDialogShown());
    builder.setNegativeButton("Cancel", null);
    builder.show();
}

/**
 * OK lets the library open the app's settings screen; Cancel only closes the dialog.
 */
@Override
public void onShowSettings(final PermissionInterface permissionInterface, int requestCode) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("We need permissions for this app. Open setting screen?");
    builder.setPositiveButton("OK", (dialog1, which) -> permissionInterface.onSettingsShown());
    builder.setNegativeButton("Cancel", null);
    builder.show();
}

/**
 * Only shows a toast; GPS updates are not requested again here.
 */
@Override
public void onProviderEnabled(String provider) {
    Toast.makeText(this, "GPS \u012fjungtas", Toast.LENGTH_LONG).show();
}

@Override
public void onProviderDisabled(String provider) {
    Toast.makeText(this, "GPS i\u0161jungtas", Toast.LENGTH_LONG).show();
}

/**
 * Kept empty; status changes are not used.
 */
@Override
public void onStatusChanged(String s, int i, Bundle bundle) {
}

/**
 * Haversine distance in metres on a sphere of radius 6371000 m. Example: from 0,0 to 0,1 gives
 * 6371000 * PI / 180, about 111195 m.
 */
public double getDistance(double lat1, double lon1, double lat2, double lon2) {
    double R = 6371000;             //Earth radius = 6 371 km
    double Fi1 = Math.toRadians(lat1);
    double Fi2 = Math.toRadians(lat2);
    double deltaFi = Math.toRadians(lat2 - lat1);
    double deltaLemda = Math.toRadians(lon2 - lon1);
    // a is the squared half-chord between the points; c turns it into the central angle in
    // radians.
    double a = Math.sin(deltaFi / 2) * Math.sin(deltaFi / 2) + Math.cos(Fi1) * Math.cos(Fi2) * Math.sin(deltaLemda / 2) * Math.sin(deltaLemda / 2);
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    return (R * c); //distance in meters
}

/**
 * Initial great-circle bearing from the first point to the second, in degrees from 0 up to 360.
 * Example: from 0,0 to 0,1 gives 90.
 */
public double getBearing(double lat1, double lon1, double lat2, double lon2) {
    double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
    double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
    double Teta = Math.atan2(y, x);
    // atan2 returns values from -PI to PI, so negative results are moved up one turn: toward 0,-1
    // gives -90, which becomes 270.
    if (Teta < 0) Teta += 2 * Math.PI;
    return Math.toDegrees(Teta); //Bearing in degrees
}

}
