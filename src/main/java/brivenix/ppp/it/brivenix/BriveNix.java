/*
 * Shows the regional alert level for the user's municipality and several bulletin images, each in
 * its own tab. onCreate builds five tabs, wires three buttons, asks for fine location and starts a
 * download of the level table, while the GPS listener turns each fix into an upper-cased
 * municipality name through the Geocoder. Each DownloadFilesTask fetches the URL held in
 * PATH_TO_SERVER when the task is created and splits the text into comma fields off the main
 * thread. It then hands the rows to printCVSContent on the main thread. That method either refills
 * the zone-to-level table or looks up the municipality's zone in it, so a level can appear only
 * after both the table and a location have arrived.
 */
package brivenix.ppp.it.brivenix;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class BriveNix extends AppCompatActivity{

    /**
     * Request code passed to requestPermissions for the fine-location prompt.
     */
    int ID_RICHIESTA_PERMISSION=1;
    TextView latitudineTV = null;
    TextView longitudineTV = null;
    TextView comune = null;
    /**
     * Upper-cased locality from the last successful reverse geocode; the municipality lookup
     * compares the first CSV column against it, so it stays empty until a fix has been geocoded.
     */
    String comuneSTR="";
    TextView zonaTV=null;
    TextView versanteTV=null;
    TextView criticDel=null;
    TextView criticRil=null;
    LocationManager locationManager=null;
    WebView myWebViewBCR ;
    WebView myWebViewBCRDom ;
    WebView myWebViewC ;
    WebView myWebViewA2;
    WebView myWebViewP;
    /**
     * Read once by each DownloadFilesTask in its field initializer, so callers set it just before
     * creating the task; changing it later has no effect on a task already created.
     */
    String PATH_TO_SERVER = "";
    /**
     * Level code copied from column 1 of the fileTxt row whose zone matched the municipality.
     */
    String critIdentificata="";
    /**
     * Up to ten rows of the level file: column 0 is a zone code and column 1 a level code from "0"
     * to "3". Row 0 is also shown as day/month by the municipality button. Rows past ten are
     * dropped, and slots never filled stay null.
     */
    public  String[][] fileTxt =new String[10][2];
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute
    private static final String TAG = BriveNix.class.getSimpleName();


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_critical_app_rc);



        // Loads the municipality list and matches the current municipality against the level table
        // already held in fileTxt.
        Button loadTextButton=(Button) findViewById(R.id.btnCritComu);
        loadTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

             Calendar c = Calendar.getInstance();

                // Setting this path sends the result to the lookup branch of printCVSContent,
                // because only the level-file path takes the other branch.
                PATH_TO_SERVER = "http://www.cfd.calabria.it/ComuniND.csv";
                criticDel = (TextView) findViewById(R.id.textViewCritDel);
                criticDel.setText("");
                // Row 0 of the level file is read as a date: fields "12" and "05" with the current
                // year show as "CRITICITA' DEL : 12/05/<year>". It is skipped while the level file
                // has not arrived yet.
                if (fileTxt[0][0] != null) {
                    criticDel.setText("CRITICITA' DEL : "+ fileTxt[0][0] +"/"+ fileTxt[0][1] +"/"+ c.get(Calendar.YEAR));
                }
                // These labels are looked up later in onCreate, which is fine because clicks only
                // arrive after onCreate returns. Clearing them first means that a failed download
                // or an unmatched municipality leaves them blank instead of showing a stale level.
                zonaTV.setText("");
                versanteTV.setText("");
                criticRil.setText("");

                DownloadFilesTask downloadFilesTask = new DownloadFilesTask();
                downloadFilesTask.execute();
            }
        });


        Button btnLegend =(Button) findViewById(R.id.btnLegenda);
        btnLegend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the colour legend for the four levels that printCVSContent can display.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(BriveNix.this, R.style.AlertDialogCustom));
                builder.setTitle("CriticalApp - Regione Calabria");
                builder.setMessage("Legenda Criticità " + "\n" +
                        "" + "\n" +
                        "Criticità NULLA (VERDE) - nessun fenomeno rilevante" + "\n" +
                        "-------------------------" + "\n" +
                        "Criticità ORDINARIA (GIALLA) - Nelle aree soggette a RISCHIO DI FRANA e in particolar modo in quelle classificate dal PAI come aree a rischio elevato o molto elevato c’è una bassa probabilità che possano verificarsi fenomeni localizzati e di moderata intensità, relativi a erosione del suolo, smottamenti o frane. Fenomeni di questo tipo possono costituire pericolo per la incolumità delle persone direttamente investite dal fenomeno.\n" +
                        "Nelle aree a RISCHIO DI INONDAZIONE e in particolare in quelle classificate dal PAI (aree a rischio di inondazione, aree di attenzione, zone di attenzione, punti di attenzione) c’è una bassa probabilità che possano verificarsi fenomeni di esondazione localizzati e di moderata intensità. Fenomeni di questo tipo possono costituire pericolo per la incolumità delle persone direttamente investite dal fenomeno.\n" +
                        "-------------------------" + "\n" +
                        "Criticità MODERATA (ARANCIONE) - Nelle aree soggette a RISCHIO DI FRANA e in particolar modo in quelle classificate dal PAI come aree a rischio elevato o molto elevato c’è una moderata probabilità che possano verificarsi fenomeni localizzati o diffusi e di intensità da moderata a media, relativi a erosione del suolo, smottamenti o frane. Fenomeni di questo tipo possono costituire pericolo per la incolumità delle persone direttamente investite dal fenomeno.\n" +
                        "Nelle aree a RISCHIO DI INONDAZIONE e in particolare in quelle classificate dal PAI (aree a rischio di inondazione, aree di attenzione, zone di attenzione, punti di attenzione) c’è una moderata probabilità che possano verificarsi fenomeni di esondazione localizzati o diffusi e di intensità da moderata a media. Fenomeni di questo tipo possono costituire pericolo per la incolumità delle persone direttamente investite dal fenomeno.\n" +
                        "-------------------------" + "\n" +
                        "Criticità ELEVATA (ROSSO) - Nelle aree soggette a RISCHIO DI FRANA, e in particolar modo in quelle classificate dal PAI come aree a rischio elevato o molto elevato, c’è una alta probabilità che possano verificarsi fenomeni diffusi e di intensità da media ad elevata, relativi a erosione del suolo, smottamenti o frane. Fenomeni di questo tipo possono costituire pericolo per la incolumità delle persone che si trovano nelle aree a rischio e possono provocare danni ai centri abitati e interruzioni diffuse della viabilità minore e principale.\n" +
                        "Nelle aree a RISCHIO DI INONDAZIONE e in particolare in quelle classificate dal PAI (aree a rischio di inondazione, aree di attenzione, zone di attenzione, punti di attenzione) c’è una alta probabilità che possano verificarsi fenomeni di esondazione diffusi e di intensità da media ad elevata. Fenomeni di questo tipo possono costituire pericolo per la incolumità delle persone che si trovano nelle aree a rischio. ");
                // Not cancelable, so only the OK button closes it; the empty handler relies on
                // AlertDialog dismissing itself when a button is pressed.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();


            }
        });

        Button btnInfo =(Button) findViewById(R.id.btnInfo);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog pattern as the legend, showing general information about the
                // bulletin instead.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(BriveNix.this, R.style.AlertDialogCustom));
                builder.setTitle("CriticalApp - Regione Calabria");
                builder.setMessage("Il Messaggio di Allertamento Unificato (M.A.U.) viene emesso quotidianamente dal Centro Funzionale Multirischi dell'ARPACAL entro le ore 14.00 PM." + "\n" +
                        "Eventuali ritardi nella pubblicazione del M.A.U. sono dipendenti da valutazioni più complesse delle condizioni meteorologiche." + "\n" +
                        "Il Bollettino di Monitoraggio e Sorveglianza per Eventi in Corso viene emesso dal Centro in caso di variazioni per livello di allertamento ARANCIONE/ROSSO." + "\n" +
                        "Tutte le informazioni presenti nell'APP provengono dal Centro Funzionale Multirischi dell'ARPACAL.");
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();


            }
        });

        // Only asks for the permission here. The location updates and web views further down start
        // in this call only if the permission is already granted; otherwise onResume registers
        // updates once it runs with the permission in place.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(this, "La posizione serve a identificare il comune e la sua criticità.", Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},ID_RICHIESTA_PERMISSION);
        }

        // A TabHost inflated from a layout must have setup() called before any addTab.
        TabHost host = (TabHost) findViewById(R.id.tabHost);
        host.setup();

        //Tab 1
        host.newTabSpec("BCR Oggi");
        // Each tag given to newTabSpec is the id that the tab-change listener switches on, so a
        // tag must be renamed in both places.
        TabHost.TabSpec spec = host.newTabSpec("Crit. Comunale");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Crit. Comunale");
        host.addTab(spec);
        //Riduzioni font dei tabs
        final TextView titleText = (TextView) host.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        titleText.setTextSize(10);
        // Child indices follow the order tabs are added, from 0 to 4, so each tab is shrunk by its
        // position and not by its tag.
        host.getTabWidget().getChildAt(0).getLayoutParams().width = 10;
        //Tab 2
        spec = host.newTabSpec("M.A.U.");
        spec.setContent(R.id.tab2);
        spec.setIndicator("M.A.U.");
        host.addTab(spec);
        final TextView titleText2 = (TextView) host.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        titleText2.setTextSize(10);
        host.getTabWidget().getChildAt(1).getLayoutParams().width = 10;
        //Tab 3
        spec = host.newTabSpec("Situazione");
        spec.setContent(R.id.tab3);
        spec.setIndicator("Situazione");
        host.addTab(spec);
        final TextView titleText3 = (TextView) host.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
        titleText3.setTextSize(10);
        host.getTabWidget().getChildAt(2).getLayoutParams().width = 10;
        //Tab5
        spec = host.newTabSpec("Boll. Aggiornamento");
        spec.setContent(R.id.tab5);
        spec.setIndicator("Boll. Aggiornamento");
        host.addTab(spec);
        // Although its content is tab5, this is the fourth tab added, hence index 3; the meteo tab
        // that follows is index 4.
        final TextView titleText5 = (TextView) host.getTabWidget().getChildAt(3).findViewById(android.R.id.title);
        titleText5.setTextSize(10);
        host.getTabWidget().getChildAt(3).getLayoutParams().width = 10;
        //Tab6
        spec = host.newTabSpec("Previsioni Meteo");
        spec.setContent(R.id.tab6);
        spec.setIndicator("Previsioni Meteo");
        host.addTab(spec);
        final TextView titleText6 = (TextView) host.getTabWidget().getChildAt(4).findViewById(android.R.id.title);
        titleText6.setTextSize(10);
        host.getTabWidget().getChildAt(4).getLayoutParams().width = 10;


        //linstener tabcontrol
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String id) {
                //Lettura di id associato al tab che viene selezionato
                Log.d("ID", "tab selezionato-> " + id);
                // The id is the tag set with newTabSpec; a tag that no case matches does nothing.
                switch (id) {
                    // Returning to this tab clears the labels and downloads the level table again,
                    // which refreshes fileTxt; the municipality button must be pressed again to
                    // show a level.
                    case "Crit. Comunale":
                        zonaTV.setText("");
                        versanteTV.setText("");
                        criticRil.setText("");
                        PATH_TO_SERVER = "http://www.cfd.calabria.it/BCR/crit.txt";
                        DownloadFilesTask downloadFilesTask = new DownloadFilesTask();
                        downloadFilesTask.execute();
                        break;
                    case "M.A.U.":
                        // Each selection reloads this view with its own image, replacing whatever
                        // onCreate loaded into the same WebView at start-up.
                        myWebViewBCR = (WebView) findViewById(R.id.webviewbcr);
                        myWebViewBCR.loadUrl("http://www.cfd.calabria.it/BCR/MAU_1.jpg");
                        myWebViewBCR.getSettings().setBuiltInZoomControls(true);
                        myWebViewBCR.getSettings().setSupportZoom(true);
                        myWebViewBCR.getSettings().setLoadWithOverviewMode(true);
                        myWebViewBCR.getSettings().setUseWideViewPort(true);
                        break;
                    case "Situazione":
                        myWebViewBCRDom = (WebView) findViewById(R.id.webviewbcrdom);
                        myWebViewBCRDom.loadUrl("http://www.cfd.calabria.it/BCR/MAU_2.jpg");
                        myWebViewBCRDom.getSettings().setBuiltInZoomControls(true);
                        myWebViewBCRDom.getSettings().setSupportZoom(true);
                        myWebViewBCRDom.getSettings().setLoadWithOverviewMode(true);
                        myWebViewBCRDom.getSettings().setUseWideViewPort(true);
                        break;
                    case "Boll. Aggiornamento":
                        myWebViewC = (WebView) findViewById(R.id.webviewc);
                        myWebViewC.loadUrl("http://www.cfd.calabria.it/BCR/Comunicati.jpg");
                        myWebViewC.getSettings().setBuiltInZoomControls(true);
                        myWebViewC.getSettings().setSupportZoom(true);
                        myWebViewC.getSettings().setLoadWithOverviewMode(true);
                        myWebViewC.getSettings().setUseWideViewPort(true);
                        break;
                    case "Previsioni Meteo":
                        myWebViewP = (WebView) findViewById(R.id.webviewp);
                        // Only the page is loaded here; zoom settings are not applied to this
                        // view, unlike the three image tabs.
                        myWebViewP.loadUrl("http://www.cfd.calabria.it/DatiVari/previsioni_meteo.php");


                }
            }
        });


        //Check network state
        if (!isOnline()) {
            // Only warns; the download and the location setup below still run when the device is
            // offline.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Attenzione");
            builder.setMessage("Errore di rete");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }

        // First fetch of the level table, so fileTxt is filled before the user presses the
        // municipality button.
        PATH_TO_SERVER = "http://www.cfd.calabria.it/BCR/crit.txt";
        DownloadFilesTask downloadFilesTask = new DownloadFilesTask();
        downloadFilesTask.execute();
        latitudineTV = (TextView) findViewById(R.id.textViewLatitudine);
        longitudineTV = (TextView) findViewById(R.id.textViewLongitudine);
        comune = (TextView) findViewById(R.id.textViewComune);
        zonaTV = (TextView) findViewById(R.id.textViewZona);
        versanteTV = (TextView) findViewById(R.id.textViewVersante);
        criticRil = (TextView) findViewById(R.id.textViewCriticita);
        // A disabled GPS provider only triggers a toast; updates are still requested from it below
        // and arrive once the user enables it.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, "GPS è attualmente disabilitato. E' possibile abilitarlo dal menu impostazioni.", Toast.LENGTH_LONG).show();
        }



        //***************************
        // PERMESSO UTENTE
        //***************************
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPS fixes arrive at most once a minute and only after a move of at least 10 metres.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);

            // Preloads all four web tabs when permission is already granted; the tab listener
            // reloads each of them on selection anyway.
            myWebViewBCR = (WebView) findViewById(R.id.webviewbcr);
            myWebViewBCR.loadUrl("http://www.cfd.calabria.it/BCR/BCR.jpg");
            myWebViewBCR.getSettings().setBuiltInZoomControls(true);
            myWebViewBCR.getSettings().setSupportZoom(true);
            myWebViewBCR.getSettings().setLoadWithOverviewMode(true);
            myWebViewBCR.getSettings().setUseWideViewPort(true);

            myWebViewBCRDom = (WebView) findViewById(R.id.webviewbcrdom);
            myWebViewBCRDom.loadUrl("http://www.cfd.calabria.it/BCR/BCR_OLD.jpg");
            myWebViewBCRDom.getSettings().setBuiltInZoomControls(true);
            myWebViewBCRDom.getSettings().setSupportZoom(true);
            myWebViewBCRDom.getSettings().setLoadWithOverviewMode(true);
            myWebViewBCRDom.getSettings().setUseWideViewPort(true);

            myWebViewC = (WebView) findViewById(R.id.webviewc);
            myWebViewC.loadUrl("http://www.cfd.calabria.it/BCR/Comunicati.jpg");
            myWebViewC.getSettings().setBuiltInZoomControls(true);
            myWebViewC.getSettings().setSupportZoom(true);
            myWebViewC.getSettings().setLoadWithOverviewMode(true);
            myWebViewC.getSettings().setUseWideViewPort(true);

            myWebViewP = (WebView) findViewById(R.id.webviewp);
            myWebViewP.loadUrl("http://www.cfd.calabria.it/DatiVari/previsioni_meteo.php");
        }
    }




    /**
     * Returns true whenever an active network exists at all, and false when getActiveNetworkInfo
     * returns null.
     */
    public boolean isOnline() {
        ConnectivityManager c = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = c.getActiveNetworkInfo();
        if (info != null) {
            return true;
        } else {
            return false;
        }
    }



    /**
     * Rounds half up to the given number of decimals. For example, 39.123456 with 5 digits gives
     * 3912345.6, which rounds to 3912346 and divides back to 39.12346.
     */
    public static double getRound(double x, int digits) {
        double power_of_ten = Math.pow(10, digits);
        double value = Math.round(x * power_of_ten) / power_of_ten;
        return value;

    }

    /**
     * Called on the main thread for each GPS fix; it updates the coordinates and, when geocoding
     * succeeds, the municipality name and comuneSTR.
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Called when a new location is found
            Double geoLat = location.getLatitude();
            Double geoLng = location.getLongitude();

            String localita;

            // The labels show five decimals, while the Geocoder below receives the unrounded
            // coordinates.
            latitudineTV.setText("Latitudine: " + Double.toString(getRound(location.getLatitude(), 5)));
            longitudineTV.setText("Longitudine: " + Double.toString(getRound(location.getLongitude(), 5)));


            if (geoLat != null && geoLat != null) {

                // Uses the device locale, so the locality name comes back in that language; the
                // municipality lookup is an exact string match against the CSV.
                Geocoder gc = new Geocoder(getBaseContext(), Locale.getDefault());

                // An IOException from the geocoder is ignored, leaving the previous municipality
                // text and comuneSTR unchanged; a fix with no address or no locality also changes
                // nothing.
                try {

                    // This runs synchronously on the main thread and asks for at most one address.
                    List<Address> addresses = gc.getFromLocation(geoLat.doubleValue(), geoLng.doubleValue(), 1);

                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);

                        if (address.getLocality() != null) {
                            localita = address.getLocality();
                            // Upper-casing makes comuneSTR comparable with the first CSV column,
                            // which printCVSContent matches with equals.
                            comuneSTR = localita.toUpperCase();
                            comune.setText(localita);
                            comune.setText("Comune: " + localita.toUpperCase());
                        }
                    }
                } catch (IOException e) { }
            } else {
                comune.setText("NON IDENTIFICATO");
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };

    /**
     * Stops GPS updates while the activity is not visible. The permission check is repeated
     * because removeUpdates is a guarded location call.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (null != locationManager) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * Registers updates again after onPause and also covers the case where the permission was
     * granted after onCreate had already run.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //***************************
            // PERMESSO UTENTE
            //***************************
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
        }
    }


    /**
     * Handles both downloads and tells them apart only by path: the level-file URL refills
     * fileTxt, and any other path is treated as the municipality CSV.
     */
    private void printCVSContent(List<String[]> result, String path) {
        String cvsColumn="";
        boolean trovato = false;
        if (!path.equals("http://www.cfd.calabria.it/BCR/crit.txt")) {
            for (int j = 0; j < result.size(); j++) {
                String[] myArr = result.get(j);
                // Rows need at least three fields: name, zone and versante. For example, with
                // comuneSTR "TOWN" and fileTxt holding {"Z1","2"}, the row "TOWN,Z1,north" sets
                // Zona: Z1, Versante: NORTH and a MODERATA level in orange.
                if (myArr.length >= 3 && myArr[0].equals(comuneSTR)) {
                    trovato = true;
                    cvsColumn= cvsColumn + myArr[0]+" "+ myArr[1]+" "+ myArr[2]+"\n";
                    // Null slots in fileTxt are harmless here because equals with a null argument
                    // returns false.
                    for(int k=0; k<fileTxt.length;k++) {
                        if (myArr[1].equals(fileTxt[k][0])) {
                            critIdentificata = fileTxt[k][1];
                            zonaTV.setText("Zona: " + myArr[1]);
                            versanteTV.setText("Versante: " + myArr[2].toUpperCase());
                            // Any code other than "0" to "3" keeps the previous text colour and
                            // shows the not-detected message.
                            switch (critIdentificata){
                                case ("0"):
                                    criticRil.setTextColor(Color.parseColor("#32e529"));
                                    criticRil.setText("Livello criticità: NULLA");
                                    break;
                                case ("1"):
                                    criticRil.setTextColor(Color.parseColor("#f1de0f"));
                                    criticRil.setText("Livello criticità: ORDINARIA");
                                    break;
                                 case ("2"):
                                    criticRil.setTextColor(Color.parseColor("#f16000"));
                                    criticRil.setText("Livello criticità: MODERATA");
                                    break;
                                case ("3"):
                                criticRil.setTextColor(Color.parseColor("#ff2a00"));
                                criticRil.setText("Livello criticità: ELEVATA");
                                    break;
                                default:
                                    criticRil.setText("Livello criticità: CRITICITA'NON RILEVATA");
                                    break;
                            }
                        }
                    }
                }
                // Stops at the first row whose name matches, so any later duplicate names are
                // ignored. If no row matches, the labels stay as cleared by the caller.
                if (trovato) {
                    break;
                }
            }

        }
        else {
            // At most ten rows are stored; row j of the file always goes to slot j, including row
            // 0, which holds the date.
            for (int j = 0; j < result.size() && j < fileTxt.length; j++) {
                String[] myArr = result.get(j);
                // A row with fewer than two fields leaves its slot unchanged. For example, "A,"
                // splits to just ["A"] because String.split drops trailing empty strings.
                if (myArr.length < 2) {
                    continue;
                }
                fileTxt[j][0]=myArr[0];
                fileTxt[j][1]=myArr[1];
            }
        }
    }

    /**
     * Blocking download meant for the background thread: it reads the whole response line by line
     * and splits each line on every comma, with no handling of quoted fields.
     */
    private List<String[]> downloadRemoteTextFileContent(String path) {
        URL mUrl = null;
        List<String[]> csvLine= new ArrayList<String[]>();
        try {
            mUrl = new URL(path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            assert mUrl != null;
            URLConnection connection = mUrl.openConnection();
            // InputStreamReader uses the platform default charset, so accented names in the CSV
            // decode correctly only if the server sends that encoding.
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    String[] content = line.split(",");
                    csvLine.add(content);
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any read or connect failure returns null, which onPostExecute treats as "no update"
            // and leaves the labels and fileTxt as they were. An empty file gives an empty list
            // instead.
            return null;
        }
        return csvLine;
    }
    /**
     * The URL parameters are not used; the target comes only from PATH_TO_SERVER as read at
     * construction. A task instance can be executed only once.
     */
    private class DownloadFilesTask extends AsyncTask<URL, Void, List<String[]>> {
        /**
         * Captured on the main thread when the task is created, so a later change to
         * PATH_TO_SERVER by another click does not redirect this download.
         */
        private final String path = PATH_TO_SERVER;
        protected List<String[]> doInBackground(URL... urls) {
            return downloadRemoteTextFileContent(path);
        }
        /**
         * Runs on the main thread, which is why printCVSContent may update the views directly.
         */
        protected void onPostExecute(List<String[]> result) {
            if (result != null) {
                printCVSContent(result, path);
            }
        }
    }

}
