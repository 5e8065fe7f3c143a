/*
 * Runs the web view library and the keystore classes from the host app's side in one Robolectric
 * test, which prints what each JavaScript object returns instead of asserting it. It first
 * registers the in-memory AndroidKeyStore provider and the crash and push services. It then puts
 * the app name and site credentials on the shared ZWebKitContext and builds a ZWebView on an
 * activity. Its JavaScript objects are enabled and then called through the ShadowWebView, as the
 * page would call them. The biometric step only produces output because the main looper is idled
 * around the simulated prompt. Last, a text is encrypted and decrypted with a key from the
 * installed provider.
 */
package com.renvalor.zwebkit;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.renvalor.commonobjects.cryptography.keystore.EncryptionKeyProperties;
import com.renvalor.commonobjects.cryptography.keystore.SecretKeyCrypto;
import com.renvalor.commonobjects.cryptography.keystore.SecretKeyManager;
import com.renvalor.platformapis.CrashReportApis;
import com.renvalor.platformapis.MessagingApis;
import com.renvalor.stubs.AndroidKeyStoreProvider;
import com.renvalor.stubs.CrashReportService;
import com.renvalor.stubs.PushMessagingService;
import com.renvalor.zwebkit.app.ZWebKitContext;
import com.renvalor.zwebkit.controls.ZWebView;
import com.renvalor.zwebkit.javascriptinterfaces.AppInfoJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.BiometricAuthenticationJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.DeviceInfoJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.EnvDataJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.LanguagesJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.SettingsJavascriptInterface;
import com.renvalor.zwebkit.javascriptinterfaces.TranslationsJavascriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

/**
 * The two libraries as a host app uses them, under Robolectric; prints what the page gets back.
 * mvn -B test -Dtest=ZWebKitExample -Dsurefire.failIfNoSpecifiedTests=false [-Dtext=...]
 */
@RunWith(RobolectricTestRunner.class)
public class ZWebKitExample {
    @Test
    public void run() throws Exception {
        // install() adds the provider only when none named AndroidKeyStore is registered, so
        // running this again in the same JVM adds nothing twice.
        AndroidKeyStoreProvider.install();
        CrashReportApis.get().setApisInterface(new CrashReportService());
        MessagingApis.get().setApisInterface(new PushMessagingService());

        // setup() moves the activity through create, start and resume, so it can host a view and
        // hand out system services such as BiometricManager.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ZWebKitContext.get().setAppName("Renvalor");
        ZWebKitContext.get().setSiteUsername("mario.rossi");
        ZWebKitContext.get().setSitePassword("s3cret");

        ZWebView webView = new ZWebView(activity);
        webView.setOnManagePagesListener(new ZWebView.OnManagePagesListener() {
            public void onStartSetupPage() { System.out.println("Page: setup"); }
            public void onStartSettingsPage() { System.out.println("Page: settings"); }
            public void onStartHomePage() { System.out.println("Page: home"); }
            public void onStartCustomPage(String url) { System.out.println("Page: " + url); }
            public void onStartCustomPage(String url, String errorMessage) { System.out.println("Page: " + url + " (" + errorMessage + ")"); }
            public void onOfflinePageLoaded() { System.out.println("Page: offline"); }
            public void forceOffline() { System.out.println("Page: forced offline"); }
            public void onExportLog() { System.out.println("Page: export log"); }
            public void onCloseApp() { System.out.println("Page: close app"); }
        });
        // Each enable call returns the view, which is what lets the calls chain; the objects are
        // then found by the names the page uses, such as "Settings" and "Biometric".
        webView.enableBiometricAuthenticationJavascriptInterface().enableDeviceInfoJavascriptInterface()
                .enableGeolocationJavascriptInterface().enableDeviceActionsJavascriptInterface()
                .enableNFCReaderJavascriptInterface().enableQRCodeReaderJavascriptInterface()
                .enableWebViewSettingsJavascriptInterface().enableSettingsJavascriptInterface()
                .enableEnvDataJavascriptInterface().enableAppInfoJavascriptInterface()
                .enableTranslationsJavascriptInterface().enableLanguagesJavascriptInterface();
        // Robolectric's paused main looper keeps posted work queued until told to idle, so
        // anything the setup posted runs here.
        shadowOf(Looper.getMainLooper()).idle();

        // The shadow keeps every object given to addJavascriptInterface under its page name, so
        // these casts reach the same objects a page would; startHomePage is routed to the listener
        // above and prints "Page: home".
        ShadowWebView page = shadowOf(webView);
        ((SettingsJavascriptInterface) page.getJavascriptInterface("Settings")).startHomePage();
        System.out.println("Device info: " + ((DeviceInfoJavascriptInterface) page.getJavascriptInterface("DeviceInfo")).getDeviceInfo());
        System.out.println("System language: " + ((LanguagesJavascriptInterface) page.getJavascriptInterface("Languages")).getSystemLanguage());
        System.out.println("Translation of biometric_auth_use_password: "
                + ((TranslationsJavascriptInterface) page.getJavascriptInterface("Translations")).getTranslation("biometric_auth_use_password"));
        // The push service from the stubs package keeps one token per install in preferences and
        // hands it back through a callback posted to the main looper.
        System.out.println("Push token: " + ((AppInfoJavascriptInterface) page.getJavascriptInterface("AppInfo")).getNotifyToken());
        EnvDataJavascriptInterface envData = (EnvDataJavascriptInterface) page.getJavascriptInterface("EnvData");
        envData.setEnvData("server", "https://renvalor.example");
        System.out.println("Env data server: " + envData.getEnvData("server"));

        // hasBiometricAuth follows what the shadowed BiometricManager reports, so it must say the
        // device can authenticate before the check and the prompt.
        Shadow.<ShadowBiometricManager>extract(activity.getSystemService(BiometricManager.class)).setCanAuthenticate(true);
        BiometricAuthenticationJavascriptInterface biometric = (BiometricAuthenticationJavascriptInterface) page.getJavascriptInterface("Biometric");
        System.out.println("Biometric available: " + biometric.hasBiometricAuth());
        // The second argument names the page function that receives the credentials. The idle that
        // follows lets the prompt appear, so that the shadow has a session to accept.
        biometric.biometricPromptAuth(null, "onLogin");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        // After a success the page is called with the two site credentials, as in
        // onLogin("mario.rossi", "s3cret").
        System.out.println("Biometric login: " + page.getLastEvaluatedJavascript());

        // Passing -Dtext=... on the Maven command line replaces the sample text.
        String text = System.getProperty("text", "Hello from the keystore");
        EncryptionKeyProperties keyProperties = new EncryptionKeyProperties("example");
        // The key comes from the in-memory provider installed at the start, which keeps keys only
        // for the life of this JVM.
        SecretKeyCrypto crypto = new SecretKeyCrypto(new SecretKeyManager(keyProperties).createOrGetSecretKey(), keyProperties, true);
        String encrypted = crypto.encrypt(text);
        // trim() only tidies the printed line in case the Base64 text ends with a line break;
        // decrypt is handed the untrimmed value.
        System.out.println("Encrypted (Base64): " + encrypted.trim());
        System.out.println("Decrypted: " + crypto.decrypt(encrypted));
    }
}
