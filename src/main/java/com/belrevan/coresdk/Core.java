/*
 * Keeps a server-issued plugin, an id and a Base64 key, in private SharedPreferences, and uses it
 * for challenge-response checks, six-digit codes and AES-GCM encryption. init must run first:
 * every path reaches prefs() or context(), which throw NOT_INIT while no context is set.
 * applyPlugin stores the plugin, and each call keyed on it throws NO_PLUGIN until then. checkApp
 * derives the in-memory sessionKey; init, applyPlugin, deletePlugin and each new checkApp clear it
 * first. Every request goes through the replaceable HttpConnectProxy as an ordered name-value map.
 */
package com.belrevan.coresdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the plugin (an id and a key that the server issues) in SharedPreferences, talks to the
 * server through an HttpConnectProxy, and encrypts with AES-GCM.
 */
public class Core {
    private static final String PREFS = "unikey_core";
    private static final String PLUGIN_ID = "pluginId";
    private static final String PLUGIN_KEY = "pluginKey";
    private static final String LOCAL_KEY = "localKey";
    /**
     * Each ciphertext starts with an IV of this many bytes; decrypt reads them back from the
     * front.
     */
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Context context;
    private CoreUrls urls;
    private String mobile;
    /**
     * Replacing this through setHttpConnectProxy changes where every request below is sent.
     */
    private HttpConnectProxy proxy = new HttpConnectProxy();
    /** Null until a checkApp passes. */
    private byte[] sessionKey;

    public void init(Context context, CoreUrls urls, String mobile) throws CoreException {
        // All three checks run before any assignment, so a failing init leaves the earlier
        // context, URLs and mobile in place.
        Utils.paramNotNullCheck(context);
        Utils.paramNotNullCheck(urls);
        Utils.paramNotNullCheck(mobile);
        this.context = context;
        this.urls = urls;
        this.mobile = mobile;
        // A session derived under earlier settings is dropped; checkApp must pass again.
        sessionKey = null;
    }

    public void setHttpConnectProxy(HttpConnectProxy proxy) {
        this.proxy = proxy;
    }

    /** Keeps the server's plugin once the server confirms that this client holds its key. */
    public void applyPlugin() throws CoreException {
        // Fetching prefs before any request makes an uninitialised Core fail with NOT_INIT rather
        // than dereferencing null urls.
        SharedPreferences prefs = prefs();
        // The reply must carry id and key, or field throws SERVER_ERROR.
        Map<String, String> plugin = proxy.post(urls.applyPluginUrl,
                pairs("mobile", mobile, "sign", getAppSign(), "hash", getAppHash()));
        String id = field(plugin, "id");
        String key = field(plugin, "key");
        // The proof is the hex HMAC-SHA256 of "confirm" plus the id, under the decoded key.
        Map<String, String> confirmed = proxy.post(urls.confirmApplyPluginUrl,
                pairs("id", id, "proof", hmacHex(Base64.decode(key, Base64.NO_WRAP), "confirm" + id)));
        if (!"true".equals(confirmed.get("result"))) {
            throw new CoreException(CoreException.SERVER_ERROR, "server did not confirm the plugin");
        }
        // Nothing is written until the confirmation passes, so a failed apply leaves any
        // previously kept plugin untouched.
        prefs.edit().putString(PLUGIN_ID, id).putString(PLUGIN_KEY, key).apply();
        sessionKey = null;
    }

    public void deletePlugin() throws CoreException {
        // LOCAL_KEY is left in place, so text from localEncrypt still decrypts after a delete.
        prefs().edit().remove(PLUGIN_ID).remove(PLUGIN_KEY).apply();
        sessionKey = null;
    }

    public boolean isPluginExist() throws CoreException {
        return prefs().contains(PLUGIN_ID);
    }

    public String getUnikeyId() throws CoreException {
        String id = prefs().getString(PLUGIN_ID, null);
        if (id == null) {
            throw new CoreException(CoreException.NO_PLUGIN, "no plugin is kept");
        }
        return id;
    }

    /** Whether the server answers a fresh challenge as the kept key does. */
    public boolean checkServer() throws CoreException {
        // 16 random bytes give a 32-character hex challenge.
        String challenge = hex(randomBytes(16));
        Map<String, String> reply = proxy.post(urls.biAuthDataUrl, pairs("id", getUnikeyId(), "challenge", challenge));
        // A reply without auth compares against null and yields false, not an exception.
        return hmacHex(pluginKey(), challenge).equals(reply.get("auth"));
    }

    /** A pass derives the session key from the plugin's key and the server's challenge. */
    public boolean checkApp() throws CoreException {
        String id = getUnikeyId();
        byte[] key = pluginKey();
        // Cleared before any request, so a thrown error or a false result leaves no session from
        // an earlier pass.
        sessionKey = null;
        String challenge = field(proxy.post(urls.challengeUrl, pairs("id", id)), "challenge");
        Map<String, String> reply = proxy.post(urls.checkBiAuthDataUrl,
                pairs("id", id, "auth", hmacHex(key, challenge)));
        boolean passed = "true".equals(reply.get("result"));
        // The app check is optional: a null or empty verifyAppUrl skips it, and the challenge
        // result alone decides.
        if (passed && !TextUtils.isEmpty(urls.verifyAppUrl)) {
            reply = proxy.post(urls.verifyAppUrl, pairs("id", id, "sign", getAppSign(), "hash", getAppHash()));
            passed = "true".equals(reply.get("result"));
        }
        if (passed) {
            // HMAC-SHA256 gives 32 bytes, so session encryption uses a 256-bit AES key.
            sessionKey = hmac(key, "session" + challenge);
        }
        return passed;
    }

    public String getCodeAndParm(String trade) throws CoreException {
        // Passing null here means no pin field is added; only the two-argument form rejects a null
        // pin.
        return codeAndParm(null, trade);
    }

    public String getCodeAndParm(String pin, String trade) throws CoreException {
        Utils.paramNotNullCheck(pin);
        return codeAndParm(pin, trade);
    }

    /** The parameters form-encoded, then "code": six digits of the kept key's HMAC of them. */
    private String codeAndParm(String pin, String trade) throws CoreException {
        Utils.paramNotNullCheck(trade);
        // LinkedHashMap order fixes the text as id, trade, time, optional pin, then code; the MAC
        // below is taken over that exact text. The time in milliseconds makes codes change between
        // calls.
        Map<String, String> parm = pairs("id", getUnikeyId(), "trade", trade,
                "time", String.valueOf(System.currentTimeMillis()));
        if (pin != null) {
            parm.put("pin", pin);
        }
        String mac = hmacHex(pluginKey(), Utils.toForm(parm));
        // The first 8 hex digits are read as an unsigned 32-bit number, which needs a long, then
        // reduced mod 1000000 and zero-padded. For example, "0001e240" is 123456 and gives
        // "123456", while "000f4241" is 1000001 and gives "000001".
        parm.put("code", String.format(Locale.US, "%06d", Long.parseLong(mac.substring(0, 8), 16) % 1000000));
        return Utils.toForm(parm);
    }

    public String encryptBySessionKey(String data) throws CoreException {
        // Needs a kept plugin and a passed checkApp; see sessionKey().
        return encrypt(sessionKey(), data);
    }

    public String decryptBySessionKey(String data) throws CoreException {
        return decrypt(sessionKey(), data);
    }

    public String encryptData(String data) throws CoreException {
        return encrypt(pluginKey(), data);
    }

    public String decryptData(String data) throws CoreException {
        return decrypt(pluginKey(), data);
    }

    public String localEncrypt(String data) throws CoreException {
        // Needs only init, not a plugin.
        return encrypt(localKey(), data);
    }

    public String localDecrypt(String data) throws CoreException {
        return decrypt(localKey(), data);
    }

    /** SHA-256 in hex of the app's signing certificate. */
    public String getAppSign() throws CoreException {
        Context context = context();
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                throw new CoreException(CoreException.APP_INFO_ERROR, "the app has no signature");
            }
            // Only the first signature is hashed.
            return hex(sha256().digest(signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            throw new CoreException(CoreException.APP_INFO_ERROR, "the app is not installed: " + e.getMessage());
        }
    }

    /** SHA-256 in hex of the app's package file. */
    public String getAppHash() throws CoreException {
        String sourceDir = context().getApplicationInfo().sourceDir;
        if (sourceDir == null) {
            throw new CoreException(CoreException.APP_INFO_ERROR, "the app has no package file");
        }
        MessageDigest digest = sha256();
        try (InputStream in = new FileInputStream(sourceDir)) {
            byte[] buffer = new byte[8192];
            // Streams the file in 8 KB chunks, so large packages are never held in memory whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        } catch (IOException e) {
            // A missing or unreadable file lands here as APP_INFO_ERROR.
            throw new CoreException(CoreException.APP_INFO_ERROR, "the package file can't be read: " + e);
        }
        return hex(digest.digest());
    }

    private Context context() throws CoreException {
        if (context == null) {
            throw new CoreException(CoreException.NOT_INIT, "init has not been called");
        }
        return context;
    }

    private SharedPreferences prefs() throws CoreException {
        return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private byte[] pluginKey() throws CoreException {
        // Called only for its NO_PLUGIN check; the empty default applies only when an id is kept
        // without a key.
        getUnikeyId();
        return Base64.decode(prefs().getString(PLUGIN_KEY, ""), Base64.NO_WRAP);
    }

    private byte[] sessionKey() throws CoreException {
        // Checks the plugin before the session, so after deletePlugin a session call reports
        // NO_PLUGIN, not NO_SESSION.
        getUnikeyId();
        if (sessionKey == null) {
            throw new CoreException(CoreException.NO_SESSION, "no checkApp has passed");
        }
        return sessionKey;
    }

    /** Made on first use and kept on the device only. */
    private byte[] localKey() throws CoreException {
        SharedPreferences prefs = prefs();
        String key = prefs.getString(LOCAL_KEY, null);
        // Created once, on first use, as 32 random bytes, which means AES-256.
        if (key == null) {
            key = Base64.encodeToString(randomBytes(32), Base64.NO_WRAP);
            prefs.edit().putString(LOCAL_KEY, key).apply();
        }
        return Base64.decode(key, Base64.NO_WRAP);
    }

    /** Base64 of a random IV and the sealed text. */
    private static String encrypt(byte[] key, String data) throws CoreException {
        Utils.paramNotNullCheck(data);
        // A fresh IV on each call makes the same text encrypt differently each time.
        byte[] iv = randomBytes(IV_LENGTH);
        try {
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            // Output layout is the IV, then the ciphertext with its 16-byte tag. A 5-byte UTF-8
            // text gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new CoreException(CoreException.CRYPTO_ERROR, "encryption failed: " + e);
        }
    }

    private static String decrypt(byte[] key, String data) throws CoreException {
        Utils.paramNotNullCheck(data);
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, in);
            // The cipher takes its IV from the first 12 bytes, and only the bytes after them are
            // decrypted.
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CoreException(CoreException.CRYPTO_ERROR, "not a text that this key encrypted: " + e);
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read from the first IV_LENGTH bytes of the given array, so decrypt can pass
        // the whole input.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv, 0, IV_LENGTH));
        return cipher;
    }

    private static byte[] hmac(byte[] key, String text) throws CoreException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new CoreException(CoreException.CRYPTO_ERROR, "HMAC failed: " + e);
        }
    }

    private static String hmacHex(byte[] key, String text) throws CoreException {
        return hex(hmac(key, text));
    }

    private static MessageDigest sha256() throws CoreException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new CoreException(CoreException.CRYPTO_ERROR, "no SHA-256: " + e);
        }
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        // Left-pads to two hex digits per byte, since BigInteger drops leading zeros: {0x00, 0x0f}
        // is 15, and "%04x" gives "000f".
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }

    private static Map<String, String> pairs(String... namesAndValues) {
        // Takes alternating names and values; insertion order is kept, so form text built from the
        // map is stable.
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            pairs.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return pairs;
    }

    private static String field(Map<String, String> reply, String name) throws CoreException {
        String value = reply.get(name);
        if (value == null) {
            // A missing field in a 200 reply is still reported as a server error.
            throw new CoreException(CoreException.SERVER_ERROR, "server's reply has no " + name);
        }
        return value;
    }
}
