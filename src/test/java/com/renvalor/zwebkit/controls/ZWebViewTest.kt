/*
 * Tests the web view's JavaScript objects from the page's side, and then the view's own hooks:
 * activity callbacks, load errors, back navigation, input type and HTML retrieval. Each object is
 * fetched by its page name from the ShadowWebView after its enable call. setUp makes a fresh
 * activity and view for every test. ZWebKitContext and MessagingApis are shared singletons, which
 * each test sets as it needs. What reaches the page is read back as the last evaluated script
 * through pageGot, which polls because some answers come from background work or posted callbacks.
 * A listener records page calls in order, so tests compare the whole list.
 */
package com.renvalor.zwebkit.controls

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Looper
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import androidx.fragment.app.FragmentActivity
import com.google.zxing.integration.android.IntentIntegrator
import com.renvalor.platformapis.MessagingApis
import com.renvalor.stubs.PushMessagingService
import com.renvalor.zwebkit.R
import com.renvalor.zwebkit.app.ZWebKitContext
import com.renvalor.zwebkit.controls.javascript.RetrieveHtml
import com.renvalor.zwebkit.javascriptinterfaces.*
import com.renvalor.zwebkit.utils.TestConnection
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Locale

/**
 * The page's side (each JavaScript object is called as the page would, and what reaches the page is
 * read back), then the app's side.
 */
@RunWith(RobolectricTestRunner::class)
class ZWebViewTest {
    /**
     * Both are rebuilt by setUp before every test; the connection test replaces webView with a
     * subclass, and pageGot then reads that one.
     */
    private lateinit var activity: FragmentActivity
    private lateinit var webView: ZWebView

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        webView = ZWebView(activity)
    }

    /**
     * Looks up an object by its page name. The cast is unchecked, so a wrong type fails only where
     * the result is used, and a name never added gives null, which the disable test relies on.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> ZWebView.page(name: String): T = shadowOf(this).getJavascriptInterface(name) as T

    /** Runs what is pending on the main thread, waiting a little for background work, and returns the last script. */
    private fun pageGot(previous: String? = null): String? {
        // Up to 250 rounds of 20 ms, about five seconds. A script counts only if it differs from
        // previous, so a test that expects a second answer passes the first one to skip it. If
        // nothing new comes, previous itself is returned, which is null by default.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(webView).lastEvaluatedJavascript?.let { if (it != previous) return it }
            Thread.sleep(20)
        }
        return previous
    }

    @Test
    fun biometricLoginFollowsTheDeviceAndHandsTheCredentialsToThePage() {
        // The quote in the password checks that the credentials reach the page escaped as
        // JavaScript string literals, as the expected onLogin call below shows.
        ZWebKitContext.get().apply { appName = "Renvalor"; siteUsername = "user"; sitePassword = "pa\"ss" }
        val biometric = webView.enableBiometricAuthenticationJavascriptInterface()
            .page<BiometricAuthenticationJavascriptInterface>("Biometric")
        val device = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
        // hasBiometricAuth follows the shadowed BiometricManager on every call, so changing
        // canAuthenticate changes the answer without recreating the object.
        device.setCanAuthenticate(false)
        assertFalse(biometric.hasBiometricAuth())
        device.setCanAuthenticate(true)
        assertTrue(biometric.hasBiometricAuth())

        // The prompt exists only once the main looper has run; its title is the app name set above
        // and its subtitle a library string.
        biometric.biometricPromptAuth(null, "onLogin")
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()!!
        assertEquals("Renvalor", prompt.title)
        assertEquals(activity.getString(R.string.biometric_auth_subtitle), prompt.subtitle)

        // A failed attempt shows a toast and leaves the page untouched, so no script has been
        // evaluated yet.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.biometric_auth_failed), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Without Kotlin's escapes the expected script reads onLogin("user", "pa\"ss"): both
        // values are quoted and the inner quote is backslash-escaped.
        assertEquals("onLogin(\"user\", \"pa\\\"ss\")", pageGot())
    }

    @Test
    fun deviceInfoDescribesTheDevice() {
        // deviceInfo is JSON text whose manufacturer, model and osVersion fields match Build.
        val info = JSONObject(webView.enableDeviceInfoJavascriptInterface().page<DeviceInfoJavascriptInterface>("DeviceInfo").deviceInfo)
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"))
        assertEquals(Build.MODEL, info.getString("model"))
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"))
    }

    @Implements(Geocoder::class)
    class RomeGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.ITALY).apply { locality = "Roma"; this.latitude = latitude; this.longitude = longitude })
    }

    @Test
    @Config(shadows = [RomeGeocoder::class])
    fun currentLocationWaitsForAFixAndCallsBackWithItsAddress() {
        val geolocation = webView.enableGeolocationJavascriptInterface().page<GeolocationJavascriptInterface>("Geolocation")
        geolocation.getCurrentLocation("onPlace")
        // Without the fine-location permission nothing reaches the page within pageGot's wait.
        assertNull(pageGot())

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        geolocation.getCurrentLocation("onPlace")
        // Even with the permission granted, the call waits for a fix; nothing reaches the page
        // until a location is simulated.
        assertNull(pageGot())
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.9; longitude = 12.5; time = 1 })

        val script = pageGot()!!
        assertTrue(script, script.startsWith("onPlace(\""))
        // The callback argument is a JSON string holding the address as JSON. Wrapping it as {"a":
        // ...} lets JSONObject unquote it, and a second JSONObject parses the address, e.g.
        // onPlace("{\"locality\":\"Roma\",...}") gives locality Roma.
        val address = JSONObject(JSONObject("{\"a\":" + script.removePrefix("onPlace(").removeSuffix(")") + "}").getString("a"))
        assertEquals("Roma", address.getString("locality"))
        assertEquals(41.9, address.getDouble("latitude"), 0.0)
    }

    @Test
    fun deviceActionsOpenTheMapsAppWhenThereIsOne() {
        val actions = webView.enableDeviceActionsJavascriptInterface().page<DeviceActionsJavascriptInterface>("DeviceActions")
        actions.navigateTo(41.9, 12.5, "Colosseo")
        // With no app able to handle the intent, nothing is started, and the call does not throw.
        assertNull(shadowOf(activity).nextStartedActivity)

        val maps = ComponentName("com.example.maps", "com.example.maps.Map")
        shadowOf(activity.packageManager).addActivityIfNotPresent(maps)
        // The filter accepts both schemes the two calls use, so one fake maps activity resolves
        // both intents.
        shadowOf(activity.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("google.navigation"); addDataScheme("geo")
        })
        actions.navigateTo(41.9, 12.5, "Colosseo")
        assertEquals("google.navigation:q=41.9,12.5", shadowOf(activity).nextStartedActivity.dataString)
        actions.locateOnMap(41.9, 12.5, "Colosseo Roma")
        // The label goes into the geo URI query URL-encoded, its space becoming %20.
        assertEquals("geo:41.9,12.5?q=Colosseo%20Roma", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun nfcReaderCallsBackWithEachTagUidUntilPaused() {
        // Turns on the NFC system feature; the framework gives no default NfcAdapter without it.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val nfc = webView.enableNFCReaderJavascriptInterface().page<NfcReaderJavascriptInterface>("NFCReader")
        nfc.startNfcReader("onTag")
        // startNfcReader only sets the callback; it is the resume hook that leaves this activity
        // enabled on the adapter.
        webView.onActivityResume()
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        assertSame(activity, shadowOf(adapter).enabledActivity)

        // Tag id bytes 04 1A FF reach the page as upper-case hex with no separators, 041AFF,
        // including 0xFF, which is negative as a Java byte.
        val tag = Tag.createMockTag(byteArrayOf(0x04, 0x1A, 0xFF.toByte()), intArrayOf(), arrayOf(), 0)
        val tagIntent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
        webView.onActivityNewIntent(tagIntent)
        assertEquals("onTag(\"041AFF\")", pageGot())

        nfc.pauseNfcReader()
        // After the pause the marker must stay the last script, which proves the second tag intent
        // produced no onTag call.
        webView.evaluateJavascript("marker", null)
        webView.onActivityNewIntent(tagIntent)
        assertEquals("marker", pageGot())
        // The pause hook turns dispatch off again for this activity.
        webView.onActivityPause()
        assertSame(activity, shadowOf(adapter).disabledActivity)
    }

    @Test
    fun qrReaderStartsTheScannerAndCallsBackWithItsResult() {
        val qr = webView.enableQRCodeReaderJavascriptInterface().page<QRCodeReaderJavascriptInterface>("QRReader")
        qr.readQRCode("onCode", "Frame the code")
        val scan = shadowOf(activity).nextStartedActivityForResult
        // The scanner is started for a result with the zxing request code, and the prompt text
        // goes to it as the PROMPT_MESSAGE extra.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode)
        assertEquals("Frame the code", scan.intent.getStringExtra("PROMPT_MESSAGE"))
        // With no prompt argument the scanner still starts with the same request code.
        qr.readQRCode("onCode")
        assertEquals(IntentIntegrator.REQUEST_CODE, shadowOf(activity).nextStartedActivityForResult.requestCode)

        webView.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "https://renvalor.example"))
        // The scanned text reaches the page JSON-quoted, so its slashes appear escaped as \/, as
        // in onCode("https:\/\/renvalor.example").
        assertEquals("onCode(\"https:\\/\\/renvalor.example\")", pageGot())
    }

    @Test
    fun webViewFunctionsClearCacheAndCookies() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://renvalor.example", "session=1")
        val functions = webView.enableWebViewSettingsJavascriptInterface().page<WebViewSettingsJavascriptInterface>("WebViewFunctions")
        functions.removeCookies()
        functions.clearCache()
        // Runs any posted work from the two calls before checking that the cookie is gone and that
        // the shadow saw clearCache.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(cookies.getCookie("https://renvalor.example"))
        assertTrue(shadowOf(webView).wasClearCacheCalled())
    }

    @Test
    fun envDataKeepsValuesAcrossInterfaces() {
        webView.enableEnvDataJavascriptInterface().page<EnvDataJavascriptInterface>("EnvData").setEnvData("server", "https://renvalor.example")
        // Enabling EnvData a second time still gives back the value set through the first call.
        val envData = webView.enableEnvDataJavascriptInterface().page<EnvDataJavascriptInterface>("EnvData")
        assertEquals("https://renvalor.example", envData.getEnvData("server"))
    }

    @Test
    fun appInfoGivesNameVersionAndThePushToken() {
        ZWebKitContext.get().appName = "Renvalor"
        // A fresh service instance gives the same token, because the service keeps it in the app's
        // preferences; the test asks for it directly to compare.
        MessagingApis.get().setApisInterface(PushMessagingService())
        val appInfo = webView.enableAppInfoJavascriptInterface().page<AppInfoJavascriptInterface>("AppInfo")
        // Runs any token callback the object's setup is waiting for, since the service hands the
        // token back on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        var token: String? = null
        PushMessagingService().getTokenAsync(activity) { token = it }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Renvalor", appInfo.appName)
        assertEquals("1.0", appInfo.appVersion)
        assertNotNull(token)
        assertEquals(token, appInfo.notifyToken)
    }

    @Test
    fun translationsGiveTheAppStringOrTheKey() {
        val translations = webView.enableTranslationsJavascriptInterface().page<TranslationsJavascriptInterface>("Translations")
        assertEquals(activity.getString(R.string.biometric_auth_use_password), translations.getTranslation("biometric_auth_use_password"))
        // A key with no app string comes back unchanged as the translation.
        assertEquals("no_such_text", translations.getTranslation("no_such_text"))
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun languagesGiveTheSystemLanguage() {
        assertEquals("fr", webView.enableLanguagesJavascriptInterface().page<LanguagesJavascriptInterface>("Languages").systemLanguage)
    }

    @Test
    fun everyDisableRemovesItsObject() {
        webView.enableBiometricAuthenticationJavascriptInterface().enableDeviceInfoJavascriptInterface()
            .enableGeolocationJavascriptInterface().enableDeviceActionsJavascriptInterface()
            .enableNFCReaderJavascriptInterface().enableQRCodeReaderJavascriptInterface()
            .enableWebViewSettingsJavascriptInterface().enableSettingsJavascriptInterface()
            .enableEnvDataJavascriptInterface().enableAppInfoJavascriptInterface()
            .enableTranslationsJavascriptInterface().enableLanguagesJavascriptInterface()
            .enableTestDebugJavascriptInterface().enableTestSecondDebugJavascriptInterface()
        // The two test debug objects are enabled too, but only their removal is checked below.
        val names = listOf("Biometric", "DeviceInfo", "Geolocation", "DeviceActions", "NFCReader", "QRReader",
            "WebViewFunctions", "Settings", "EnvData", "AppInfo", "Translations", "Languages")
        names.forEach { assertNotNull(it, webView.page(it)) }

        webView.disableBiometricAuthenticationJavascriptInterface().disableDeviceInfoJavascriptInterface()
            .disableGeolocationJavascriptInterface().disableDeviceActionsJavascriptInterface()
            .disableNFCReaderJavascriptInterface().disableQRCodeReaderJavascriptInterface()
            .disableWebViewSettingsJavascriptInterface().disableSettingsJavascriptInterface()
            .disableEnvDataJavascriptInterface().disableAppInfoJavascriptInterface()
            .disableTranslationsJavascriptInterface().disableLanguagesJavascriptInterface()
            .disableTestDebugJavascriptInterface().disableTestSecondDebugJavascriptInterface()
        (names + "TestDebug" + "TestSecondDebug").forEach { assertNull(it, webView.page(it)) }
    }

    /**
     * JUnit makes a new instance of this class for each test, so the list starts empty every time;
     * the listener appends one entry per call, with URL and message for custom pages.
     */
    private val pages = mutableListOf<String>()
    private val listener = object : ZWebView.OnManagePagesListener {
        override fun onStartSetupPage() { pages += "setup" }
        override fun onStartSettingsPage() { pages += "settings" }
        override fun onStartHomePage() { pages += "home" }
        override fun onStartCustomPage(url: String) { pages += "custom $url" }
        override fun onStartCustomPage(url: String, errorMessage: String) { pages += "custom $url $errorMessage" }
        override fun onOfflinePageLoaded() { pages += "offline" }
        override fun forceOffline() { pages += "force offline" }
        override fun onExportLog() { pages += "export log" }
        override fun onCloseApp() { pages += "close" }
    }

    @Test
    fun settingsRouteEachPageCallToTheListener() {
        webView.setOnManagePagesListener(listener)
        webView.enableSettingsJavascriptInterface().page<SettingsJavascriptInterface>("Settings").apply {
            startSetupPage(); startSettingsPage(); startHomePage(); startCustomPage("a.html"); startCustomPage("b.html", "lost")
            forceOffline(); exportLog(); closeApp()
        }
        // Each Settings call maps one to one, in order, to a listener method.
        assertEquals(listOf("setup", "settings", "home", "custom a.html", "custom b.html lost", "force offline", "export log", "close"), pages)
    }

    @Test
    fun testConnectionResolvesTheUrlAndChecksTheServer() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(if (it.requestURI.path == "/ok") 200 else 404, -1); it.close() }
        server.start()
        // Opens and at once closes a socket, leaving a local port nothing listens on, so that
        // connection fails.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        try {
            webView = object : ZWebView(activity) {
                override fun getUrlResolver() = TestConnection.UrlResolver { it.replace("server:", "http://127.0.0.1:${server.address.port}/") }
            }
            val settings = webView.enableSettingsJavascriptInterface().page<SettingsJavascriptInterface>("Settings")
            settings.testConnection("server:ok", "onUp")
            assertEquals("onUp(true)", pageGot())
            settings.testConnection("server:missing", "onMissing")
            // The earlier answer is passed so that pageGot waits for the new one; a 404 counts as
            // down, just like the closed port.
            assertEquals("onMissing(false)", pageGot("onUp(true)"))
            settings.testConnection("http://127.0.0.1:$closedPort/", "onDown")
            assertEquals("onDown(false)", pageGot("onMissing(false)"))
        } finally {
            server.stop(0)
        }
    }

    /**
     * A minimal request whose only parts that matter here are its URL and whether it is for the
     * main frame.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun aPageLoadErrorShowsOfflineAndReloadsTheFailedPage() {
        webView.setOnManagePagesListener(listener)
        val client = shadowOf(webView).webViewClient
        // A failed sub-resource such as an image is ignored: no offline page, and nothing to
        // reload afterwards.
        client.onReceivedError(webView, request("https://renvalor.example/logo.png", false), null)
        webView.reloadLastPageFromError()
        assertEquals(emptyList<String>(), pages)

        // A main-frame failure shows the offline page and keeps the URL. Reloading, from the view
        // or from the page through Settings, asks the listener for that URL again.
        client.onReceivedError(webView, request("https://renvalor.example/home", true), null)
        webView.reloadLastPageFromError()
        webView.enableSettingsJavascriptInterface().page<SettingsJavascriptInterface>("Settings").reloadLastPageFromError()
        assertEquals(listOf("offline", "custom https://renvalor.example/home", "custom https://renvalor.example/home"), pages)
    }

    @Test
    fun goBackFollowsFileHistoryElseAsksThePage() {
        // canGoBack is forced true. On a file page the view steps back through its own history; on
        // a web page it asks the page's header portlet to handle back, so the go-back count stays
        // at one.
        shadowOf(webView).setCanGoBack(true)
        webView.loadUrl("file:///android_asset/second.html")
        webView.goBack()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        webView.loadUrl("https://renvalor.example/home")
        webView.goBack()
        assertEquals("ZtVWeb.getPortlet('wdco_wheader').backHandler()", pageGot())
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun theKeyboardIsPasswordSafe() {
        // Whatever variation the editor asked for, here an email address, is replaced by web
        // password, with the text class kept.
        val editor = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        webView.onCreateInputConnection(editor)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, editor.inputType)
    }

    @Test
    fun retrieveHtmlDecodesWhatTheWebViewAnswers() {
        var html: String? = null
        webView.retrieveHtml(object : RetrieveHtml.ValueCallback() {
            override fun onHtmlRetrieved(retrieved: String?) { html = retrieved }
        })
        assertEquals(RetrieveHtml.getScript(), pageGot())
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"<p class=\\\"a\\\">\\u00e8<\\/p>\"")
        assertEquals("<p class=\"a\">\u00e8</p>", html)
    }
}
