/*
 * Wraps an Android WebView so that page JavaScript can reach native device features. Each feature
 * is a bridge object that is enabled separately and registered under a fixed JavaScript name.
 * Every enable method first calls its matching disable, so enabling again replaces the bridge
 * instead of adding a second one, and each enable or disable returns this so that calls can be
 * chained. The NFC and QR bridges also receive results that arrive later through onActivityResult,
 * onActivityNewIntent, onActivityResume and onActivityPause, which the host activity has to
 * forward. Location, biometric and geocoding requests run asynchronously and report back through
 * small callback interfaces, and page switching and error recovery are handed to an
 * OnManagePagesListener.
 */
package com.renvalor.zwebkit.controls;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.renvalor.commoninterfaces.location.QuickLocationListener;
import com.renvalor.commonobjects.asynctask.NfcReaderTask;
import com.renvalor.commonobjects.biometric.BiometricManager;
import com.renvalor.commonobjects.biometric.BiometricPromptInfo;
import com.renvalor.commonobjects.location.QuickLocationManager;
import com.renvalor.commonobjects.logger.LogUtils;
import com.renvalor.commonobjects.nfc.NfcManager;
import com.renvalor.commonobjects.string.StringUtilities;
import com.renvalor.platformapis.MessagingApis;
import com.renvalor.platformapis.interfaces.IMessagingApisInterface;
import com.renvalor.zwebkit.R;
import com.renvalor.zwebkit.app.ZWebKitContext;
import com.renvalor.zwebkit.controls.javascript.RetrieveHtml;
import com.renvalor.zwebkit.javascriptinterfaces.AppInfoJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.BiometricAuthenticationJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.DeviceActionsJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.DeviceInfoJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.EnvDataJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.GeolocationJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.JavascriptInterfacesChecker;
import com.renvalor.zwebkit.javascriptinterfaces.LanguagesJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.NfcReaderJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.QRCodeReaderJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.SettingsJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.TestDebugJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.TestSecondDebugJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.TranslationsJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.WebViewSettingsJavascriptInterface;
import com.renvalor.zwebkit.utils.TestConnection;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own NFC task listener and as the error listener for the ZWebViewClient installed in
 * init, so both tag reads and failed loads come back into this view.
 */
public class ZWebView extends WebView implements NfcReaderTask.OnNfcReaderTaskListener, ZWebViewClient.OnErrorReceivedListener {
    // COSTANTI ----------------------------------------------------------------------------------->>
    private final static String BACK_FUNCTION = "ZtVWeb.getPortlet('wdco_wheader').backHandler()";
    /**
     * Each name below is the global object name under which a bridge appears to page JavaScript. A
     * bridge's enable and disable use the same name, so removeJavascriptInterface drops the object
     * that was added before.
     */
    private final String TEST_DEBUG_JAVASCRIPT_INTERFACE__INSTANCE = "TestDebug";
    private final String TEST_SECOND_DEBUG_JAVASCRIPT_INTERFACE__INSTANCE = "TestSecondDebug";
    private final String BIOMETRIC_AUTHENTICATION_JAVASCRIPT_INTERFACE__INSTANCE = "Biometric";
    private final String DEVICE_INFO_JAVASCRIPT_INTERFACE__INSTANCE = "DeviceInfo";
    private final String GEOLOCATION_JAVASCRIPT_INTERFACE__INSTANCE = "Geolocation";
    private final String NFC_READER_JAVASCRIPT_INTERFACE__INSTANCE = "NFCReader";
    /**
     * The same value applies to every instance: initNfcManager configures the manager to read the
     * tag UID.
     */
    private final static NfcManager.NfcInfoToRead nfcInfoToRead = NfcManager.NfcInfoToRead.UID;
    private final String QR_CODE_READER_JAVASCRIPT_INTERFACE__INSTANCE = "QRReader";
    private final String DEVICE_ACTIONS_JAVASCRIPT_INTERFACE__INSTANCE = "DeviceActions";
    private final String WEB_VIEW_FUNCTIONS_JAVASCRIPT_INTERFACE__INSTANCE = "WebViewFunctions";
    private final String SETTINGS_JAVASCRIPT_INTERFACE__INSTANCE = "Settings";
    private final String ENV_DATA_JAVASCRIPT_INTERFACE__INSTANCE = "EnvData";
    private final String APP_INFO_JAVASCRIPT_INTERFACE__INSTANCE = "AppInfo";
    private final String TRANSLATIONS_JAVASCRIPT_INTERFACE__INSTANCE = "Translations";
    private final String LANGUAGES_JAVASCRIPT_INTERFACE__INSTANCE = "Languages";
    // COSTANTI ----------------------------------------------------------------------------------<<

    private TestDebugJavascriptInterface testDebugJavascriptInterface;
    private TestSecondDebugJavascriptInterface testSecondDebugJavascriptInterface;
    private BiometricAuthenticationJavascriptInterface biometricAuthenticationJavascriptInterface;
    private DeviceInfoJavascriptInterface deviceInfoJavascriptInterface;
    private GeolocationJavascriptInterface geolocationJavascriptInterface;
    /**
     * Besides exposing NFC to the page, a non-null value here decides whether onActivityResume and
     * onActivityPause start and stop NFC handling.
     */
    private NfcReaderJavascriptInterface nfcReaderJavascriptInterface;
    private QRCodeReaderJavascriptInterface qrCodeReaderJavascriptInterface;
    private DeviceActionsJavascriptInterface deviceActionsJavascriptInterface;
    private WebViewSettingsJavascriptInterface webViewSettingsJavascriptInterface;
    private SettingsJavascriptInterface settingsJavascriptInterface;
    private EnvDataJavascriptInterface envDataJavascriptInterface;
    private AppInfoJavascriptInterface appInfoJavascriptInterface;
    private TranslationsJavascriptInterface translationsJavascriptInterface;
    private LanguagesJavascriptInterface languagesJavascriptInterface;

    /**
     * This manager is shared by all getCurrentLocation calls, and each call initializes it again
     * and installs a new location listener.
     */
    private final QuickLocationManager locationManager = new QuickLocationManager();
    /**
     * Stays true from a getCurrentLocation request until the first non-null location for it
     * arrives. resolvePendingLocation clears it so that only one fix per request is geocoded.
     * Permission denial and disabling the geolocation bridge clear it too.
     */
    private boolean getCurrentLocationPending = false;
    private final NfcManager nfcManager = new NfcManager();
    /**
     * startNfcReader sets this gate and pauseNfcReader clears it. While it is false,
     * onActivityNewIntent ignores NFC intents even when NFC handling has been resumed.
     */
    private boolean nfcManagerEnabled = false;
    /**
     * Each enable sets this to the matching bridge object and each disable sets it to null, so a
     * scan result that arrives while the bridge is off is dropped.
     */
    private OnNfcResult onNfcResult;
    private OnQrCodeResult onQrCodeResult;

    private JavascriptInterfacesChecker javascriptInterfacesChecker;

    /**
     * Protected so that subclasses can drive page changes. It may be null, and every use in this
     * class checks for that. enableSettingsJavascriptInterface passes the value held at that
     * moment into the settings bridge.
     */
    protected OnManagePagesListener onManagePagesListener;
    /**
     * Holds the last URL that failed to load. Only onErrorReceived writes it and nothing here
     * clears it, so reloadLastPageFromError always retries the most recent failure.
     */
    private String requestOnErrorUrl;

    // CONSTRUCTORS ------------------------------------------------------------------------------>>
    public ZWebView(Context context) {
        super(context);
        // Every constructor ends with init, so the custom client and the checker exist whether the
        // view is created in code or inflated from a layout.
        init();
    }

    public ZWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    // CONSTRUCTORS ------------------------------------------------------------------------------<<

    // GESTIONE DELLE PAGINE --------------------------------------------------------------------->>
    public void setOnManagePagesListener(OnManagePagesListener onManagePagesListener) {
        this.onManagePagesListener = onManagePagesListener;
    }

    /**
     * Callbacks through which the view asks its host to switch pages. This class calls
     * onOfflinePageLoaded and the one-argument onStartCustomPage itself. The other callbacks are
     * left to code that receives the listener, such as the settings bridge that is built with it.
     */
    public interface OnManagePagesListener {
        void onStartSetupPage();

        void onStartSettingsPage();

        void onStartHomePage();

        void onStartCustomPage(String url);

        void onStartCustomPage(String url, String errorMessage);

        void onOfflinePageLoaded();

        void forceOffline();

        void onExportLog();

        void onCloseApp();
    }
    // GESTIONE DELLE PAGINE ---------------------------------------------------------------------<<

    // INIT -------------------------------------------------------------------------------------->>
    private void init() {
        javascriptInterfacesChecker = new JavascriptInterfacesChecker();
        // The client receives this view, which implements its OnErrorReceivedListener; that link
        // is how load failures come back through onErrorReceived.
        setWebViewClient(new ZWebViewClient(this));
        Log.d("UserAgent", getSettings().getUserAgentString());
    }

    /**
     * A view's context can be a wrapper around the activity, so this walks the chain of base
     * contexts until it finds a FragmentActivity. For example, a theme wrapper around the activity
     * returns the activity on the second pass. If the chain ends without one it throws
     * IllegalArgumentException, and the map, QR and NFC lifecycle calls that rely on it would
     * raise that exception.
     */
    protected FragmentActivity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return ((FragmentActivity) context);
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new IllegalArgumentException(getClass().getName() + " must be used within an " + FragmentActivity.class.getName() + " context");
    }

    /**
     * Creates a new handler on the main looper on every call. Callers use it to move WebView and
     * UI work onto the main thread, because methods of objects added with addJavascriptInterface
     * run on a separate bridge thread.
     */
    public Handler newMainThreadHandler() {
        return new Handler(getContext().getMainLooper());
    }

    /**
     * Always posts instead of running inline, so the script runs on a later pass of the main loop
     * even when the call already comes from the main thread. resultCallback may be null, as in
     * goBack, when the result is not needed.
     */
    public void evaluateJavascriptOnMainThread(final String script, final ValueCallback resultCallback) {
        Log.d("xxx", LogUtils.toLabeledString("evaluateJavascript", script));

        newMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                ZWebView.this.evaluateJavascript(script, resultCallback);
            }
        });
    }

    /**
     * Asynchronous: the page content arrives later through the callback, and RetrieveHtml defines
     * both the script and the form of its result.
     */
    public void retrieveHtml(RetrieveHtml.ValueCallback callback) {
        evaluateJavascriptOnMainThread(RetrieveHtml.getScript(), callback);
    }
    // INIT --------------------------------------------------------------------------------------<<

    // JAVASCRIPT INTERFACE - ABILITAZIONE/DISABILITAZIONE PUBBLICA ----------------------------->>
    public ZWebView enableTestDebugJavascriptInterface() {
        disableTestDebugJavascriptInterface();
        return this;
    }

    /**
     * Each disable sets its field to null and removes the name from the page. Because each enable
     * calls its disable first, any earlier bridge under that name is dropped. Adding or removing a
     * bridge reaches page JavaScript only after the next page load.
     */
    public ZWebView disableTestDebugJavascriptInterface() {
        testDebugJavascriptInterface = null;
        removeJavascriptInterface(TEST_DEBUG_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView enableTestSecondDebugJavascriptInterface() {
        disableTestSecondDebugJavascriptInterface();
        return this;
    }

    public ZWebView disableTestSecondDebugJavascriptInterface() {
        testSecondDebugJavascriptInterface = null;
        removeJavascriptInterface(TEST_SECOND_DEBUG_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView enableBiometricAuthenticationJavascriptInterface() {
        disableBiometricAuthenticationJavascriptInterface();
        // The new bridge is assigned inline while being passed to addJavascriptInterfaceToCheck,
        // and the same object is then exposed to the page under the same name. The other enable
        // methods follow this pattern.
        addJavascriptInterfaceToCheck(biometricAuthenticationJavascriptInterface = new BiometricAuthenticationJavascriptInterface(this), BIOMETRIC_AUTHENTICATION_JAVASCRIPT_INTERFACE__INSTANCE);
        addJavascriptInterface(biometricAuthenticationJavascriptInterface, BIOMETRIC_AUTHENTICATION_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView disableBiometricAuthenticationJavascriptInterface() {
        biometricAuthenticationJavascriptInterface = null;
        removeJavascriptInterface(BIOMETRIC_AUTHENTICATION_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public boolean hasBiometricAuth() {
        return BiometricManager.hasBiometric(getContext());
    }
    /**
     * Receives the site credentials stored in ZWebKitContext after a successful biometric check.
     * It is not called on failure or error.
     */
    public interface OnBiometricPromptAuthCallback {
        void onBiometricPromptAuthSucceeded(String siteUsername, String sitePassword);
    }
    /**
     * Builds and starts the prompt inside a runnable posted to the main thread, because the caller
     * may be on a bridge thread. A null or empty subtitle falls back to the bundled default
     * string, and the negative button is labelled with the use-password string.
     */
    public void biometricPromptAuth(String subtitle, OnBiometricPromptAuthCallback onBiometricPromptAuthCallback) {
        newMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                final BiometricPromptInfo biometricPromptInfo =
                        BiometricPromptInfo.Builder.create(
                                getContext(),
                                ZWebKitContext.get().getAppName())
                                .setSubtitle(StringUtilities.isEmpty(subtitle) ? getContext().getString(R.string.biometric_auth_subtitle) : subtitle)
                                .setNegativeButtonText(getContext().getString(R.string.biometric_auth_use_password))
                                .setConfirmationRequired(false)
                                .build();

                BiometricManager biometricManager = new BiometricManager(getContext(), new BiometricManager.BiometricAuthenticationCallback() {

                    // An error shows nothing and calls no callback, so in that case the caller
                    // gets no answer.
                    @Override
                    public void onAuthenticationError(int errorCode, String errString) {
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A failed attempt only shows a short toast and does not call the
                        // callback.
                        Toast.makeText(getContext(), R.string.biometric_auth_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded() {
                        // The callback may be null; a successful match then has no effect here.
                        if (onBiometricPromptAuthCallback != null) {
                            onBiometricPromptAuthCallback.onBiometricPromptAuthSucceeded(ZWebKitContext.get().getSiteUsername(), ZWebKitContext.get().getSitePassword());
                        }
                    }
                });

                biometricManager.setPromptInfo(biometricPromptInfo);
                biometricManager.authenticate();
            }
        });
    }

    public ZWebView enableDeviceInfoJavascriptInterface() {
        disableDeviceInfoJavascriptInterface();
        addJavascriptInterfaceToCheck(deviceInfoJavascriptInterface = new DeviceInfoJavascriptInterface(this), DEVICE_INFO_JAVASCRIPT_INTERFACE__INSTANCE);
        addJavascriptInterface(deviceInfoJavascriptInterface, DEVICE_INFO_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView disableDeviceInfoJavascriptInterface() {
        deviceInfoJavascriptInterface = null;
        removeJavascriptInterface(DEVICE_INFO_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView enableGeolocationJavascriptInterface() {
        disableGeolocationJavascriptInterface();
        addJavascriptInterfaceToCheck(geolocationJavascriptInterface = new GeolocationJavascriptInterface(this), GEOLOCATION_JAVASCRIPT_INTERFACE__INSTANCE);
        addJavascriptInterface(geolocationJavascriptInterface, GEOLOCATION_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    /**
     * Also clears the pending flag, so a fix that arrives after the bridge is disabled is not
     * geocoded for this request. A geocode that has already started still runs to the end.
     */
    public ZWebView disableGeolocationJavascriptInterface() {
        geolocationJavascriptInterface = null;
        getCurrentLocationPending = false;
        removeJavascriptInterface(GEOLOCATION_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    /**
     * Starts navigation through the google.navigation URI scheme; for example, coordinates 45.1
     * and 9.2 give google.navigation:q=45.1,9.2. When resolveActivity finds no app that can handle
     * the intent, nothing happens.
     */
    public void navigateTo(double latitude, double longitude, String poiName) {
        // Create a Uri from an intent string: google.navigation:q=lat,lng
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        // Make the Intent using gmmIntentUri
        mapIntent.setData(gmmIntentUri);

        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivity(mapIntent);
        }
    }

    /**
     * Opens a map at the coordinates with the name as a labelled query. The name is URI-encoded so
     * that spaces and symbols survive; for example, "Main Square" at 45.1,9.2 becomes
     * geo:45.1,9.2?q=Main%20Square. As in navigateTo, nothing starts when no app can handle the
     * intent.
     */
    public void locateOnMap(double latitude, double longitude, String poiName) {
        // Create a Uri from an intent string: geo:lat,lon?q=poiName
        Uri gmmIntentUri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(poiName));

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        // Make the Intent using gmmIntentUri
        mapIntent.setData(gmmIntentUri);

        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivity(mapIntent);
        }
    }

    /**
     * Receives the JSON string of address fields and coordinates built in resolveLocation. It is
     * not called when permission is denied, when no address is found or when building the JSON
     * fails.
     */
    public interface OnGetCurrentLocation {
        void onGetCurrentLocationCallback(String address);
    }

    /**
     * Marks a request as pending and then opens three routes that all lead to
     * resolvePendingLocation: the permission-granted callback from initialize, later updates
     * through the listener, and an immediate attempt when permission is already held. The first
     * route to deliver a non-null location wins, because resolvePendingLocation clears the flag
     * before geocoding, and the other routes then do nothing.
     */
    public void getCurrentLocation(final OnGetCurrentLocation onGetCurrentLocation) {
        // Set first so that whichever of the routes below runs first finds the request pending.
        getCurrentLocationPending = true;

        locationManager.initialize(getContext(), new QuickLocationManager.AccessLocationPermissionListener() {
            @Override
            public void onAccessLocationPermissionGranted() {
                locationManager.requestUpdates(true);
                // getFastLocation may return null. The request then stays pending until the
                // listener installed below delivers a fix.
                resolvePendingLocation(locationManager.getFastLocation(), onGetCurrentLocation);
            }

            @Override
            public void onAccessLocationPermissionDenied() {
                // Denial ends the request, so no callback is ever made for it.
                getCurrentLocationPending = false;
            }
        });

        locationManager.setLocationListener(new QuickLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                resolvePendingLocation(location, onGetCurrentLocation);
            }
        });

        // Either approximate or precise permission is enough to try at once. With neither, the
        // request waits for the permission callback from initialize.
        if (locationManager.hasApproximateLocationPermission(getContext()) || locationManager.hasPreciseLocationPermission(getContext())) {
            locationManager.requestUpdates(true);

            resolvePendingLocation(locationManager.getFastLocation(), onGetCurrentLocation);
        }
    }

    /**
     * Geocodes only the first non-null location that arrives while a request is pending. The flag
     * is cleared before the asynchronous work starts, so later updates are ignored even if they
     * arrive before geocoding finishes.
     */
    private void resolvePendingLocation(final Location location, final OnGetCurrentLocation onGetCurrentLocation) {
        if (getCurrentLocationPending && location != null) {
            getCurrentLocationPending = false;

            resolveLocation(location, onGetCurrentLocation);
        }
    }

    /**
     * Reverse-geocodes on a background thread through AsyncTask, asking Geocoder for at most one
     * address. The JSON is then built and handed to the callback in onPostExecute on the main
     * thread.
     */
    private void resolveLocation(final Location location, final OnGetCurrentLocation onGetCurrentLocation) {
        new AsyncTask<Location, Void, Address>() {
            @Override
            protected Address doInBackground(final Location... params) {
                Location location = params[0];

                Geocoder geocoder = new Geocoder(getContext());

                try {
                    // maxResults is 1, so only the first match is used. A null list, an empty list
                    // or an IOException thrown by the geocoder all produce null, which
                    // onPostExecute treats as no address.
                    List<Address> listAddresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                    if (listAddresses != null && listAddresses.size() > 0) {
                        return listAddresses.get(0);
                    }
                    else {
                        return null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Address result) {
                super.onPostExecute(result);

                // no address could be resolved
                if (result == null) {
                    return;
                }

                // The keys mirror the Address getters. Fields the geocoder left empty are null,
                // and JSONObject.put with a null value removes the key, so those keys are simply
                // missing from the string. A result might look like
                // {"locality":"Milan","countryCode":"IT","latitude":45.46,"longitude":9.19}.
                JSONObject geocodingObj = new JSONObject();

                try {
                    geocodingObj.put("adminArea", result.getAdminArea());
                    geocodingObj.put("subAdminArea", result.getSubAdminArea());
                    geocodingObj.put("locality", result.getLocality());
                    geocodingObj.put("subLocality", result.getSubLocality());
                    geocodingObj.put("thoroughfare", result.getThoroughfare());
                    geocodingObj.put("premises", result.getPremises());
                    geocodingObj.put("postalCode", result.getPostalCode());
                    geocodingObj.put("countryCode", result.getCountryCode());
                    geocodingObj.put("countryName", result.getCountryName());
                    geocodingObj.put("latitude", result.getLatitude());
                    geocodingObj.put("longitude", result.getLongitude());

                    if (onGetCurrentLocation != null) {
                        onGetCurrentLocation.onGetCurrentLocationCallback(geocodingObj.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute(location);
    }
    // JAVASCRIPT INTERFACE - ABILITAZIONE/DISABILITAZIONE PUBBLICA -----------------------------<<

    // JAVASCRIPT INTERFACE - LOGICA PUBBLICA ---------------------------------------------------->>
    // NFC ---------------------------------------------------------------------->>
    public ZWebView enableNFCReaderJavascriptInterface() {
        disableNFCReaderJavascriptInterface();
        nfcReaderJavascriptInterface = new NfcReaderJavascriptInterface(this);
        // The bridge itself receives NFC results, so manageNfcResult passes raw reads straight to
        // it until the bridge is disabled.
        onNfcResult = nfcReaderJavascriptInterface;
        addJavascriptInterfaceToCheck(nfcReaderJavascriptInterface, NFC_READER_JAVASCRIPT_INTERFACE__INSTANCE);
        addJavascriptInterface(nfcReaderJavascriptInterface, NFC_READER_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView disableNFCReaderJavascriptInterface() {
        nfcReaderJavascriptInterface = null;
        onNfcResult = null;
        removeJavascriptInterface(NFC_READER_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    /**
     * Only sets the gate checked in onActivityNewIntent. NFC handling itself is started in
     * onActivityResume, so a read needs both an enabled bridge and this flag.
     */
    public void startNfcReader() {
        nfcManagerEnabled = true;
    }

    public void pauseNfcReader() {
        nfcManagerEnabled = false;
    }

    /**
     * Does nothing on devices without the NFC system feature, which leaves the manager
     * uninitialized and without a listener. onActivityResume calls it on every resume while the
     * bridge is enabled, so setup runs again each time.
     */
    private void initNfcManager() {
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcManager.initialize(getContext());
            nfcManager.setInfoToRead(nfcInfoToRead);
            setupNfcListener(nfcManager);
        }
    }

    /**
     * Protected hook so that subclasses can send NFC reads elsewhere. By default they go to
     * manageNfcResult on this view.
     */
    protected void setupNfcListener(NfcManager nfcManager) {
        nfcManager.setListener(this);
    }

    @Override
    public void manageNfcResult(String nfcRawResult, NfcManager.NfcInfoToRead nfcInfoToRead) {
        if (onNfcResult != null) {
            onNfcResult.onNfcResultCallback(nfcRawResult);
        }
    }

    public interface OnNfcResult {
        void onNfcResultCallback(String rawResult);
    }
    // NFC ----------------------------------------------------------------------<<

    // QR CODE ------------------------------------------------------------------->>
    public ZWebView enableQRCodeReaderJavascriptInterface() {
        disableQRCodeReaderJavascriptInterface();
        qrCodeReaderJavascriptInterface = new QRCodeReaderJavascriptInterface(this);
        onQrCodeResult = qrCodeReaderJavascriptInterface;
        addJavascriptInterfaceToCheck(qrCodeReaderJavascriptInterface, QR_CODE_READER_JAVASCRIPT_INTERFACE__INSTANCE);
        addJavascriptInterface(qrCodeReaderJavascriptInterface, QR_CODE_READER_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView disableQRCodeReaderJavascriptInterface() {
        qrCodeReaderJavascriptInterface = null;
        onQrCodeResult = null;
        removeJavascriptInterface(QR_CODE_READER_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    /**
     * Starts the ZXing scan activity from the host activity. The result does not come back here;
     * it arrives through onActivityResult, which the activity must forward.
     */
    public void readQRCode() {
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.initiateScan();
    }

    public void readQRCode(String customMessage) {
        IntentIntegrator integrator = new IntentIntegrator(getActivity());

        // The only difference from the no-argument version is the prompt text shown during the
        // scan.
        integrator.setPrompt(customMessage);

        integrator.initiateScan();
    }

    public interface OnQrCodeResult {
        void onQrCodeResultCallback(String qrString);
    }
    // QR CODE -------------------------------------------------------------------<<

    // DEVICE ACTION ------------------------------------------------------------->>
    public ZWebView enableDeviceActionsJavascriptInterface() {
        disableDeviceActionsJavascriptInterface();
        addJavascriptInterfaceToCheck(deviceActionsJavascriptInterface = new DeviceActionsJavascriptInterface(this), DEVICE_ACTIONS_JAVASCRIPT_INTERFACE__INSTANCE);
        addJavascriptInterface(deviceActionsJavascriptInterface, DEVICE_ACTIONS_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView disableDeviceActionsJavascriptInterface() {
        deviceActionsJavascriptInterface = null;
        removeJavascriptInterface(DEVICE_ACTIONS_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView enableWebViewSettingsJavascriptInterface() {
        disableWebViewSettingsJavascriptInterface();
        addJavascriptInterfaceToCheck(webViewSettingsJavascriptInterface = new WebViewSettingsJavascriptInterface(this), WEB_VIEW_FUNCTIONS_JAVASCRIPT_INTERFACE__INSTANCE);
        addJavascriptInterface(webViewSettingsJavascriptInterface, WEB_VIEW_FUNCTIONS_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView disableWebViewSettingsJavascriptInterface() {
        webViewSettingsJavascriptInterface = null;
        removeJavascriptInterface(WEB_VIEW_FUNCTIONS_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    /**
     * This overload without arguments posts the framework clearCache(true) to the main thread, so
     * bridge threads can call it. The true argument also deletes disk-cached files, not only the
     * in-memory cache.
     */
    public void clearCache() {
        newMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                clearCache(true);
            }
        });
    }

    public void removeCookies() {
        newMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // null means no callback is told when removal finishes.
                CookieManager.getInstance().removeAllCookies(null);
            }
        });
    }
    // DEVICE ACTION ---------------------------------------------------------------<<

    // SETTINGS -------------------------------------------------------------------->>
    public ZWebView enableSettingsJavascriptInterface() {
        disableSettingsJavascriptInterface();
        // Takes the onManagePagesListener held at enable time and a new resolver, so
        // setOnManagePagesListener should be called first. A listener set later does not reach
        // this bridge until it is enabled again.
        addJavascriptInterfaceToCheck(settingsJavascriptInterface = new SettingsJavascriptInterface(this, onManagePagesListener, getUrlResolver()), SETTINGS_JAVASCRIPT_INTERFACE__INSTANCE);
        addJavascriptInterface(settingsJavascriptInterface, SETTINGS_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView disableSettingsJavascriptInterface() {
        settingsJavascriptInterface = null;
        removeJavascriptInterface(SETTINGS_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    @Override
    public void onErrorReceived(String failingUrl) {
        requestOnErrorUrl = failingUrl;

        if (onManagePagesListener != null) {
            onManagePagesListener.onOfflinePageLoaded();
        }
    }

    /**
     * Does nothing until a load has failed, and nothing when no listener is set. Otherwise it asks
     * the host to open the failed URL as a custom page instead of reloading in place.
     */
    public void reloadLastPageFromError() {
        if (requestOnErrorUrl != null) {
            if (onManagePagesListener != null) {
                onManagePagesListener.onStartCustomPage(requestOnErrorUrl);
            }
        }
    }
    // SETTINGS --------------------------------------------------------------------<<

    // ENV DATA -------------------------------------------------------------------->>
    public ZWebView enableEnvDataJavascriptInterface() {
        disableEnvDataJavascriptInterface();
        addJavascriptInterfaceToCheck(envDataJavascriptInterface = new EnvDataJavascriptInterface(), ENV_DATA_JAVASCRIPT_INTERFACE__INSTANCE);
        addJavascriptInterface(envDataJavascriptInterface, ENV_DATA_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView disableEnvDataJavascriptInterface() {
        envDataJavascriptInterface = null;
        removeJavascriptInterface(ENV_DATA_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }
    // ENV DATA --------------------------------------------------------------------<<

    // APP INFO -------------------------------------------------------------------->>
    public ZWebView enableAppInfoJavascriptInterface() {
        disableAppInfoJavascriptInterface();
        addJavascriptInterfaceToCheck(appInfoJavascriptInterface = new AppInfoJavascriptInterface(getContext()), APP_INFO_JAVASCRIPT_INTERFACE__INSTANCE);
        addJavascriptInterface(appInfoJavascriptInterface, APP_INFO_JAVASCRIPT_INTERFACE__INSTANCE);

        // After the app-info bridge is registered, this requests the messaging token
        // asynchronously and stores it in ZWebKitContext when it arrives. When ensureApisInterface
        // returns null, no token is requested.
        IMessagingApisInterface imai = MessagingApis.get().ensureApisInterface(getContext());

        if (imai != null) {
            imai.getTokenAsync(getContext(), new IMessagingApisInterface.OnTokenResultCallback() {
                @Override
                public void onTokenResult(String deviceToken) {
                    ZWebKitContext.get().setNotifyToken(deviceToken);
                }
            });
        }

        return this;
    }

    public ZWebView disableAppInfoJavascriptInterface() {
        appInfoJavascriptInterface = null;
        removeJavascriptInterface(APP_INFO_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }
    // APP INFO --------------------------------------------------------------------<<

    // TRANSLATIONS ---------------------------------------------------------------->>
    public ZWebView enableTranslationsJavascriptInterface() {
        disableTranslationsJavascriptInterface();
        addJavascriptInterfaceToCheck(translationsJavascriptInterface = new TranslationsJavascriptInterface(this), TRANSLATIONS_JAVASCRIPT_INTERFACE__INSTANCE);
        addJavascriptInterface(translationsJavascriptInterface, TRANSLATIONS_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView disableTranslationsJavascriptInterface() {
        translationsJavascriptInterface = null;
        removeJavascriptInterface(TRANSLATIONS_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    /**
     * The host activity must forward this call, and only the ZXing request code is handled. A scan
     * with null contents, such as a cancelled one, is dropped, and so is any result that arrives
     * while the QR bridge is disabled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IntentIntegrator.REQUEST_CODE: {
                IntentResult qrCodeResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                if (qrCodeResult != null) {
                    if (qrCodeResult.getContents() != null) {
                        String qrString = qrCodeResult.getContents();
                        if (onQrCodeResult != null) {
                            onQrCodeResult.onQrCodeResultCallback(qrString);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles intents delivered to the running activity. Only NFC intents are passed to the
     * manager, and only while startNfcReader has turned reading on.
     */
    public void onActivityNewIntent(Intent intent) {
        if (nfcManager != null) {
            if (nfcManagerEnabled) {
                if (nfcManager.isNfcIntent(intent)) {
                    nfcManager.handleNfcInfo(intent);
                }
            }
        }
        else {
            initNfcManager();
        }
    }

    /**
     * NFC handling is set up only while the NFC bridge is enabled. initNfcManager runs before
     * NfcManager.onResume, so the manager and its listener are configured before tag handling
     * resumes.
     */
    public void onActivityResume() {
        if (nfcReaderJavascriptInterface != null) {
            initNfcManager();

            NfcManager.onResume(getActivity());
        }
    }

    /**
     * Pairs with onActivityResume and uses the same check on the NFC bridge.
     */
    public void onActivityPause() {
        if (nfcReaderJavascriptInterface != null) {
            NfcManager.onPause(getActivity());
        }
    }
    // TRANSLATIONS ----------------------------------------------------------------<<

    public ZWebView enableLanguagesJavascriptInterface() {
        disableLanguagesJavascriptInterface();
        addJavascriptInterfaceToCheck(languagesJavascriptInterface = new LanguagesJavascriptInterface(this), LANGUAGES_JAVASCRIPT_INTERFACE__INSTANCE);
        addJavascriptInterface(languagesJavascriptInterface, LANGUAGES_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    public ZWebView disableLanguagesJavascriptInterface() {
        languagesJavascriptInterface = null;
        removeJavascriptInterface(LANGUAGES_JAVASCRIPT_INTERFACE__INSTANCE);
        return this;
    }

    /**
     * Reads the locale from this view's resource configuration, which comes from the context the
     * view was created with.
     */
    public Locale getSystemLanguage() {
        return getResources().getConfiguration().locale;
    }

    @Override
    public void goBack() {
        if (getUrl() == null || getUrl().startsWith("file://")) {
            super.goBack();
        }
        else {
            evaluateJavascriptOnMainThread(ZWebView.BACK_FUNCTION, null);
        }
    }

    /**
     * Forces every editor opened in this view to the web password variation. The mask clears
     * whatever variation the page's field asked for, for example email, and then the password
     * variation is set. The input class bits and flag bits outside the mask stay as they were.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection ic = super.onCreateInputConnection(outAttrs);
        outAttrs.inputType &= ~InputType.TYPE_MASK_VARIATION;    // first clear all variation bits...
        outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;  // then set the ones we want
        return ic;
    }
    // JAVASCRIPT INTERFACE - LOGICA PUBBLICA ----------------------------------------------------<<

    // JAVASCRIPT INTERFACE - LOGICA PROTETTA ---------------------------------------------------->>
    protected TestConnection.UrlResolver getUrlResolver() {
        // Protected hook for the resolver handed to the settings bridge. Subclasses can override
        // it, and it is called again each time enableSettingsJavascriptInterface runs.
        return TestConnection.DefaultResolver.create();
    }
    // JAVASCRIPT INTERFACE - LOGICA PROTETTA ----------------------------------------------------<<

    public boolean addJavascriptInterfaceToCheck(Object javascriptInterface, String instance) {
        return true;
    }
}
