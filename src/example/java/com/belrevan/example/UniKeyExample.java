/*
 * Runs the UniKey SDK's calls once, in order, against an HTTP server whose base URL comes from the
 * unikey.server property, and prints each result. Robolectric supplies the Android application,
 * package manager and activity. The host setup must come first, because the sign and hash steps
 * read the certificate and package file it installs. applyPlugin comes before everything keyed on
 * the plugin, and checkApp before the session-key pair. deletePlugin comes last, so the final
 * isPluginExist prints false.
 */
package com.belrevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.view.View;

import com.belrevan.unikeysdk.OnInputDoneCallBack;
import com.belrevan.unikeysdk.PasswordKeyboard;
import com.belrevan.unikeysdk.UniKey;
import com.belrevan.unikeysdk.UnikeyUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * An app's part, with Robolectric as the Android host, against the running server replacement
 * (-Dunikey.server, http://127.0.0.1:8080/ by default). Not a test: the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UniKeyExample {

    @Test
    public void run() throws Exception {
        // Sends the log lines Robolectric captures, including the SDK's android.util.Log output,
        // to standard output next to the printed results.
        ShadowLog.stream = System.out;
        // the host's part: an installed app's signing certificate and package file
        Application app = RuntimeEnvironment.getApplication();
        // Without a signature here, Core.getAppSign fails with APP_INFO_ERROR, and applyPlugin
        // sends that value, so its first request would never be made.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a0282010100c4")};
        File packageFile = new File(app.getFilesDir(), "example.apk");
        Files.write(packageFile.toPath(), new byte[] {'a', 'p', 'k'});
        // getAppHash hashes the file named by sourceDir, so any change to these bytes changes the
        // hash the server receives.
        app.getApplicationInfo().sourceDir = packageFile.getPath();

        // The base must end in a slash, since each endpoint name is appended to it directly.
        String server = System.getProperty("unikey.server", "http://127.0.0.1:8080/");
        UniKey uniKey = UniKey.getInstance();
        uniKey.init(app, new UnikeyUrls(server + "applyPlugin", server + "challenge", server + "biAuthData",
                server + "checkBiAuthData", server + "verifyApp", server + "confirmApplyPlugin"), "13800000000");
        // Must come before the id, check, code and cipher calls below, which all need a kept
        // plugin.
        uniKey.applyPlugin();
        print("isPluginExist", uniKey.isPluginExist());
        print("getUnikeyId", uniKey.getUnikeyId());
        print("checkServer", uniKey.checkServer());
        // A pass here also yields the session key that the session-key cipher pair below needs.
        print("checkApp", uniKey.checkApp());
        print("getCodeAndParm", uniKey.getCodeAndParm("transfer"));
        print("getCodeAndParm", uniKey.getCodeAndParm("2468", "transfer"));
        String text = "account 6222 0001, amount 100.00";
        // Each of these three lines round-trips the same text under a different key: the plugin's
        // key, the session key, then a key kept only on the device.
        print("decryptData", uniKey.decryptData(uniKey.encryptData(text)));
        print("decryptBySessionKey", uniKey.decryptBySessionKey(uniKey.encryptBySessionKey(text)));
        print("localDecrypt", uniKey.localDecrypt(uniKey.localEncrypt(text)));
        print("getAppSign", uniKey.getAppSign());
        print("getAppHash", uniKey.getAppHash());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Asks for a keypad of at most six digits with encrypted input, inflated from the layout
        // named unikey_keyboard.
        PasswordKeyboard keyboard = uniKey.getPasswordKeyboard(activity, new OnInputDoneCallBack() {
            @Override
            public void getInputEncrypted(String data) {
                print("getInputEncrypted", data);
            }

            @Override
            public void getCharNum(int num) {
                print("getCharNum", num);
            }
        }, 6, true, "unikey_keyboard");
        keyboard.show();
        // Expected counts are 1, 2, 3, then 2 after delete and 3 after 7; done reports the input
        // instead of a count.
        for (String key : new String[] {"1", "3", "5", "delete", "7", "done"}) {
            ((View) keyboard.getView(key)).performClick();
        }
        // Done dismisses the dialog, so this should print false.
        print("isShow", keyboard.isShow());

        uniKey.deletePlugin();
        print("isPluginExist", uniKey.isPluginExist());
    }

    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }
}
