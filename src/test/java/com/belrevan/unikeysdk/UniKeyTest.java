/*
 * Exercises UniKey end to end against a local AuthServer stub, with a faked signing certificate
 * and package file. setUp resets the UniKey singleton through its private resetInstance, so each
 * test starts uninitialised, and tearDown stops the server. The tests cover argument checks,
 * plugin lifetime, server and app checks, codes, the three ciphers, the app digests and the error
 * numbers, reading ShadowLog where a log line is expected.
 */
package com.belrevan.unikeysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.belrevan.coresdk.CoreException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import stubs.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class UniKeyTest {
    private static final String MOBILE = "13800000000";
    private HttpServer server;
    private Application app;
    private File packageFile;
    private UniKey uniKey;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base() reads back the real one.
        server = AuthServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // what an installed app has: a signing certificate and a package file
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820102")};
        packageFile = new File(app.getFilesDir(), "base.apk");
        // Fixed contents give getAppHash a known value, which a later test pins.
        Files.write(packageFile.toPath(), new byte[] {1, 2, 3});
        app.getApplicationInfo().sourceDir = packageFile.getPath();
        // Reflection reaches the private static resetInstance, clearing state left by an earlier
        // test.
        Method reset = UniKey.class.getDeclaredMethod("resetInstance");
        reset.setAccessible(true);
        reset.invoke(null);
        uniKey = UniKey.getInstance();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private UnikeyUrls urls(String verifyAppUrl) throws UnikeyException {
        return new UnikeyUrls(base() + "applyPlugin", base() + "challenge", base() + "biAuthData",
                base() + "checkBiAuthData", verifyAppUrl, base() + "confirmApplyPlugin");
    }

    private void initAndApply(String verifyAppUrl) throws UnikeyException {
        uniKey.init(app, urls(verifyAppUrl), MOBILE);
        uniKey.applyPlugin();
    }

    private static void assertError(int number, ThrowingRunnable call) {
        assertEquals(number, assertThrows(UnikeyException.class, call).getNumber());
    }

    @Test
    public void urlsAndInitRejectMissingParameters() throws Exception {
        // An empty first URL is refused, while an empty verifyApp URL is accepted because that
        // step is optional.
        assertError(CoreException.PARAM_ERROR, () -> new UnikeyUrls("", "c", "b", "k", "v", "a"));
        new UnikeyUrls("p", "c", "b", "k", "", "a");

        assertError(CoreException.PARAM_ERROR, () -> uniKey.init(app, null, MOBILE));
        // The tag has the form Class.method; the log must show both the input, mobile included,
        // and the failure's error number.
        String log = ShadowLog.getLogsForTag("UniKey.init").toString();
        assertTrue(log, log.contains("mobile=" + MOBILE) && log.contains("error: -2147418112"));
    }

    @Test
    public void applyPluginKeepsPluginUntilDeleted() throws Exception {
        initAndApply("");
        assertTrue(uniKey.isPluginExist());
        // The stub issues 32-character ids.
        assertEquals(32, uniKey.getUnikeyId().length());
        // The entry after the input line is the output line.
        assertEquals("output: success", ShadowLog.getLogsForTag("UniKey.applyPlugin").get(1).msg);

        uniKey.deletePlugin();
        assertFalse(uniKey.isPluginExist());
        assertError(CoreException.NO_PLUGIN, () -> uniKey.getUnikeyId());
        // After a delete, the key-based calls fail the same way as the id lookup.
        assertError(CoreException.NO_PLUGIN, () -> uniKey.encryptData("x"));
    }

    @Test
    public void checksPassUntilPackageFileChanges() throws Exception {
        // With a verifyApp URL, checkApp also sends the app's sign and hash.
        initAndApply(base() + "verifyApp");
        assertTrue(uniKey.checkServer());
        assertTrue(uniKey.checkApp());
        // New file contents change getAppHash, so verification fails, the session is cleared, and
        // session encryption reports NO_SESSION.
        Files.write(packageFile.toPath(), new byte[] {9});
        assertFalse(uniKey.checkApp());
        assertError(CoreException.NO_SESSION, () -> uniKey.encryptBySessionKey("x"));

        // Re-initialising with an empty verifyApp URL skips that step, so the check passes despite
        // the changed file.
        uniKey.init(app, urls(""), MOBILE);
        assertTrue(uniKey.checkApp());
    }

    @Test
    public void codesCarryParametersAndChangeOverTime() throws Exception {
        initAndApply("");
        String first = uniKey.getCodeAndParm("pay");
        // Waits a few milliseconds so the second code is built from a different time.
        Thread.sleep(5);
        String second = uniKey.getCodeAndParm("1234", "pay");
        assertTrue(first, first.matches("id=\\w{32}&trade=pay&time=\\d+&code=\\d{6}"));
        // Parameters keep the order id, trade, time, pin, then code last.
        assertTrue(second, second.matches("id=\\w{32}&trade=pay&time=\\d+&pin=1234&code=\\d{6}"));
        assertNotEquals(first.substring(first.length() - 6), second.substring(second.length() - 6));
        // The logged input of the pinned call must show the pin masked.
        assertTrue(ShadowLog.getLogsForTag("UniKey.getCodeAndParm").get(2).msg.contains("pin=******"));
    }

    @Test
    public void ciphersGiveBackTheirInput() throws Exception {
        initAndApply("");
        assertError(CoreException.NO_SESSION, () -> uniKey.encryptBySessionKey("x"));
        assertTrue(uniKey.checkApp());
        String text = "pay 100 + 20";
        assertEquals(text, uniKey.decryptBySessionKey(uniKey.encryptBySessionKey(text)));
        assertEquals(text, uniKey.decryptData(uniKey.encryptData(text)));
        String local = uniKey.localEncrypt(text);
        assertNotEquals(text, local);
        assertEquals(text, uniKey.localDecrypt(local));

        // Text sealed under the plugin key fails the tag check under the local key.
        assertError(CoreException.CRYPTO_ERROR, () -> uniKey.localDecrypt(uniKey.encryptData(text)));
        assertError(CoreException.CRYPTO_ERROR, () -> uniKey.decryptData("not encrypted"));
    }

    @Test
    public void appSignAndHashAreHexDigests() throws Exception {
        uniKey.init(app, urls(""), MOBILE);
        // The certificate digest is checked only for shape: 64 lowercase hex digits.
        assertTrue(uniKey.getAppSign().matches("[0-9a-f]{64}"));
        assertEquals("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81", uniKey.getAppHash());
    }

    @Test
    public void failuresCarryTheirNumbers() throws Exception {
        assertError(CoreException.NOT_INIT, () -> uniKey.applyPlugin());
        // Even calls that need no server fail with NOT_INIT before init.
        assertError(CoreException.NOT_INIT, () -> uniKey.localEncrypt("x"));

        initAndApply("");
        // With the server stopped, the connection fails, which surfaces as SERVER_ERROR.
        server.stop(0);
        assertError(CoreException.SERVER_ERROR, () -> uniKey.checkServer());
        // a server that does not know the plugin refuses
        server = AuthServer.start(server.getAddress().getPort());
        assertError(CoreException.SERVER_ERROR, () -> uniKey.checkApp());
    }
}
