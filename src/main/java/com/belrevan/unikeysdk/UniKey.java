package com.belrevan.unikeysdk;

import android.content.Context;

import com.belrevan.coresdk.Core;
import com.belrevan.coresdk.CoreException;
import com.belrevan.coresdk.CoreUrls;
import com.belrevan.coresdk.HttpConnectProxy;
import com.belrevan.coresdk.Utils;
import com.belrevan.coresdk.utils.CoreLogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides interface of unikey plugin.
 */
public final class UniKey {
    private static final String TAG = "UniKey";
    private static UniKey instance;
    /**
     * Every public method delegates to this single Core, so state set by init is shared by all
     * later calls on the instance.
     */
    private Core core;

    private UniKey() {
        core = new Core();
    }

    /**
     * Lazily created singleton; synchronized so two threads cannot each build an instance with its
     * own Core.
     */
    public static synchronized UniKey getInstance() {
        if (instance == null) {
            instance = new UniKey();
        }
        return instance;
    }

    /**
     * This function will initialize the unikey plugin.
     *
     * @param context Android context.<br/>
     * @throws UnikeyException This exception will be thrown when param exception occurs.
     */
    public final void init(Context context, UnikeyUrls unikeyUrls, String mobile) throws UnikeyException {
        // Parameters are logged before any check, so a call that fails validation still leaves its
        // input in the log.
        Map<String, Object> inputParam = new HashMap<String, Object>();
        inputParam.put("context", context);
        inputParam.put("UniKeyUrls", unikeyUrls);
        inputParam.put("mobile", mobile);
        CoreLogUtils.logInfoInput(methodTag(), inputParam);

        try {
            // A null urls object fails here and is rethrown as a UnikeyException carrying the
            // core's error number.
            Utils.paramNotNullCheck(unikeyUrls);
            // All six values are Strings, so swapping two arguments still compiles and only shows
            // up as requests to the wrong endpoint.
            CoreUrls coreUrls = new CoreUrls(unikeyUrls.applyPluginUrl, unikeyUrls.challengeUrl,
                    unikeyUrls.biAuthDataUrl, unikeyUrls.checkBiAuthDataUrl, unikeyUrls.verifyAppUrl, unikeyUrls.confirmApplyPluginUrl);
            core.init(context, coreUrls, mobile);
            logSuccess();
        } catch (CoreException e) {
            logAndThrow(e);
        }
    }

    /**
     * This function will call api of applyPlugin.
     *
     * @throws UnikeyException This exception will be thrown when applyPlugin fails.
     */
    public final void applyPlugin() throws UnikeyException {
        CoreLogUtils.logInfoInput(methodTag(), null);

        try {
            core.applyPlugin();
            // Methods without a result log the fixed text "success" as their output.
            logSuccess();
        } catch (CoreException e) {
            logAndThrow(e);
        }
    }

    /**
     * This function will delete UniKey Plugin.
     *
     * @throws UnikeyException This exception will be thrown when deletePlugin fails.
     */
    public final void deletePlugin() throws UnikeyException {
        CoreLogUtils.logInfoInput(methodTag(), null);

        try {
            core.deletePlugin();
            logSuccess();
        } catch (CoreException e) {
            logAndThrow(e);
        }
    }

    /**
     * This function will check whether server plugin is right.
     * <br/>
     * 校验服务端插件是否正确。
     *
     * @return A boolean value for whether server plugin is right.
     * @throws UnikeyException This exception will be thrown when the check fails.
     */
    public final boolean checkServer() throws UnikeyException {
        CoreLogUtils.logInfoInput(methodTag(), null);

        try {
            boolean result = core.checkServer();
            CoreLogUtils.logInfoOutput(methodTag(), String.valueOf(result));
            return result;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * This function will check whether client plugin is right.
     * <br/> <br/>
     * 校验客户端插件是否正确。
     *
     * @return A boolean value for whether client plugin is right.
     * @throws UnikeyException This exception will be thrown when the check fails.
     */
    public final boolean checkApp() throws UnikeyException {
        CoreLogUtils.logInfoInput(methodTag(), null);

        try {
            boolean result = core.checkApp();
            CoreLogUtils.logInfoOutput(methodTag(), String.valueOf(result));
            return result;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * Gets the code and parameters for the given trade.
     *
     * @param module The trade identification.
     * @return The code and parameters.
     * @throws UnikeyException This exception will be thrown when the request fails.
     */
    public final String getCodeAndParm(final String module)
            throws UnikeyException {
        Map<String, Object> inputParam = new HashMap<String, Object>();
        inputParam.put("trade", module);
        CoreLogUtils.logInfoInput(methodTag(), inputParam);
        try {
            // This overload takes only the trade; the two-argument version below also sends a pin
            // and masks it in the log.
            String response = core.getCodeAndParm(module);
            CoreLogUtils.logInfoOutput(methodTag(), response);
            return response;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * Gets the code and parameters for the given pin and trade.
     *
     * @param code      The pin.
     * @param signedMsg The trade identification.
     * @return The code and parameters.
     * @throws UnikeyException This exception will be thrown when the request fails.
     */
    public final String getCodeAndParm(final String code, final String signedMsg) throws UnikeyException {
        Map<String, Object> inputParam = new HashMap<String, Object>();
        // the pin itself is never written to the log
        inputParam.put("pin", code == null ? null : "******");
        inputParam.put("trade", signedMsg);
        CoreLogUtils.logInfoInput(methodTag(), inputParam);
        try {
            String response = core.getCodeAndParm(code, signedMsg);
            CoreLogUtils.logInfoOutput(methodTag(), response);
            return response;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * Encrypt the data using the session key.
     *
     * @param data Need encrypted data.<br/>
     *             需要加密的数据，需要String类型。<br/>
     * @return Data encrypted by sessionKey.<br/>
     * @throws UnikeyException This exception will be thrown when encryption fails.
     */
    public final String encryptBySessionKey(final String data) throws UnikeyException {
        Map<String, Object> inputParam = new HashMap<String, Object>();
        // the plain text itself is never written to the log
        inputParam.put("data", data == null ? null : "******");
        CoreLogUtils.logInfoInput(methodTag(), inputParam);

        try {
            String response = core.encryptBySessionKey(data);
            CoreLogUtils.logInfoOutput(methodTag(), response);
            return response;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * Decrypt the data using the session key.
     *
     * @param data Need decrypt data.
     * @return Data decrypted by sessionKey.
     * @throws UnikeyException This exception will be thrown when decrypt fail.
     */
    public final String decryptBySessionKey(final String data) throws UnikeyException {
        Map<String, Object> inputParam = new HashMap<String, Object>();
        // The input here is logged as given; only the decrypted output is masked below.
        inputParam.put("data", data);
        CoreLogUtils.logInfoInput(methodTag(), inputParam);

        try {
            String response = core.decryptBySessionKey(data);
            // the plain text itself is never written to the log
            CoreLogUtils.logInfoOutput(methodTag(), response == null ? null : "******");
            return response;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * Encrypt the data.
     *
     * @param data Need encrypted data.
     * @return Encrypted data.
     * @throws UnikeyException This exception will be thrown when encryption fails.
     */
    public final String encryptData(final String data) throws UnikeyException {
        Map<String, Object> inputParam = new HashMap<String, Object>();
        // the plain text itself is never written to the log
        inputParam.put("data", data == null ? null : "******");
        CoreLogUtils.logInfoInput(methodTag(), inputParam);
        try {
            String response = core.encryptData(data);
            CoreLogUtils.logInfoOutput(methodTag(), response);
            return response;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * Decrypt the data.
     *
     * @param data Need decrypt data.
     * @return Decrypted data.
     * @throws UnikeyException This exception will be thrown when decryption fails.
     */
    public final String decryptData(final String data) throws UnikeyException {
        Map<String, Object> inputParam = new HashMap<String, Object>();
        inputParam.put("data", data);
        CoreLogUtils.logInfoInput(methodTag(), inputParam);
        try {
            String response = core.decryptData(data);
            // the plain text itself is never written to the log
            CoreLogUtils.logInfoOutput(methodTag(), response == null ? null : "******");
            return response;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * You can get the PasswordKeyboard instance through this method.
     * And the {@link PasswordKeyboard} provide safety keyboard to user.<br/>
     * Once the password's input have done,it will concur the {@link OnInputDoneCallBack} 's getInputEncrypted.<br/>
     *
     * @param context             Context for display safety keyboard<br/>
     * @param onInputDoneCallBack After finish password's input, you get the encrypted result by realize {@link OnInputDoneCallBack} and implement this interface's function.<br/>
     * @param maxLength           password MAX length，from 0 to 20 。<br/>
     * @param isEncode            whether the input is encrypted <br/>
     * @param layoutName          Key layout name<br/>
     * @return password keyboard instance <br/>
     * @throws UnikeyException Input parameter error will throw the exception
     */
    public final PasswordKeyboard getPasswordKeyboard(Context context,
                                                      OnInputDoneCallBack onInputDoneCallBack, int maxLength,
                                                      boolean isEncode, String layoutName) throws UnikeyException {
        Map<String, Object> inputParam = new HashMap<String, Object>();
        inputParam.put("context", context);
        inputParam.put("onInputDoneCallBack", onInputDoneCallBack);
        inputParam.put("maxLength", maxLength);
        inputParam.put("isEncode", isEncode);
        inputParam.put("layoutName", layoutName);
        CoreLogUtils.logInfoInput(methodTag(), inputParam);

        try {
            // Null checks run before the range check, so a null context is reported even when
            // maxLength is also out of range.
            Utils.paramNotNullCheck(context);
            Utils.paramNotNullCheck(onInputDoneCallBack);
        } catch (CoreException e) {
            logAndThrow(e);
        }

        // Accepted range is 0 to 20 inclusive; 21 or -1 are rejected with the same parameter error
        // code that UnikeyUrls uses.
        if (maxLength > 20 || maxLength < 0) {
            UnikeyException e = new UnikeyException(
                    CoreException.PARAM_ERROR,
                    "passwordKeyboard's maxLength must be not more than 20 and should be more than 0");
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw e;
        }

        // Each call builds a new keyboard with its own dialog; nothing keeps or reuses an earlier
        // one.
        PasswordKeyboard passwordKeyboard = new PasswordKeyboard(context,
                onInputDoneCallBack, maxLength, isEncode, layoutName);

        // PasswordKeyboard does not override toString, so this logs the class name and hash code,
        // not the entered data.
        CoreLogUtils.logInfoOutput(methodTag(), passwordKeyboard.toString());
        return passwordKeyboard;
    }

    /**
     * This api return the unikey ID
     *
     * @return unikey ID
     * @throws UnikeyException The error info is on the sheet of {@link UnikeyException}
     */
    public final String getUnikeyId() throws UnikeyException {
        CoreLogUtils.logInfoInput(methodTag(), null);

        try {
            String response = core.getUnikeyId();
            CoreLogUtils.logInfoOutput(methodTag(),response);
            return response;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * This api return the app sign
     *
     * @return the app sign
     * @throws UnikeyException The error info is on the sheet of {@link UnikeyException} <br/>
     */
    public final String getAppSign() throws UnikeyException {
        CoreLogUtils.logInfoInput(methodTag(), null);

        try {
            String response = core.getAppSign();
            CoreLogUtils.logInfoOutput(methodTag(),response);
            return response;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    public final String getAppHash() throws UnikeyException
    {
        CoreLogUtils.logInfoInput(methodTag(), null);

        try {
            String response = core.getAppHash();
            CoreLogUtils.logInfoOutput(methodTag(),response);
            return response;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * This api check out whether the client plugin exist
     *
     * @return if client plugin exist, it return true, or return false
     * @throws UnikeyException The error info is on the sheet of {@link UnikeyException} <br/>
     */
    public final boolean isPluginExist() throws UnikeyException {
        CoreLogUtils.logInfoInput(methodTag(), null);

        try {
            boolean response = core.isPluginExist();
            CoreLogUtils.logInfoOutput(methodTag(), String.valueOf(response));
            return response;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * This api encrypt the data locally
     *
     * @param data need to be encrypted
     * @return encrypted data<br/>
     * @throws UnikeyException The error info is on the sheet of {@link UnikeyException} <br/>
     */
    public final String localEncrypt(final String data) throws UnikeyException {
        Map<String, Object> inputParam = new HashMap<String, Object>();
        // the plain text itself is never written to the log
        inputParam.put("data", data == null ? null : "******");
        CoreLogUtils.logInfoInput(methodTag(), inputParam);

        try {
            String response = core.localEncrypt(data);
            CoreLogUtils.logInfoOutput(methodTag(),response);
            return response;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * This api decrypt the data locally
     *
     * @param data need to be decrypted<br/>
     * @return decrypted data
     * @throws UnikeyException The error info is on the sheet of {@link UnikeyException} <br/>
     */
    public final String localDecrypt(final String data) throws UnikeyException {
        Map<String, Object> inputParam = new HashMap<String, Object>();
        inputParam.put("data", data);
        CoreLogUtils.logInfoInput(methodTag(), inputParam);

        try {
            String response = core.localDecrypt(data);
            // the plain text itself is never written to the log
            CoreLogUtils.logInfoOutput(methodTag(), response == null ? null : "******");
            return response;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(methodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * Sets the proxy on the shared Core, so it applies to every later call made through the
     * singleton.
     */
    private void setProxy(HttpConnectProxy proxy) {
        core.setHttpConnectProxy(proxy);
    }

    /**
     * The next getInstance builds a fresh UniKey and a fresh Core, so anything set up by init or
     * setProxy is gone.
     */
    private static void resetInstance() {
        instance = null;
    }

    /**
     * Depth 2 is counted from inside this helper, so it must be called directly from the public
     * method being logged.
     */
    private String methodTag() {
        return CoreLogUtils.getClassMethodName(getClass(), 2);
    }

    /**
     * Always throws, so code after a catch that calls it runs only when the try block succeeded.
     */
    private void logAndThrow(CoreException e) throws UnikeyException {
        // Calls getClassMethodName directly rather than through methodTag; an extra frame would
        // shift depth 2 to the wrong method.
        String tag = CoreLogUtils.getClassMethodName(getClass(), 2);
        CoreLogUtils.logErrorOutput(tag, e);
        throw new UnikeyException(e);
    }

    private void logSuccess() {
        // Same direct call as in logAndThrow, so the tag names the public method that reported
        // success.
        String tag = CoreLogUtils.getClassMethodName(getClass(), 2);
        CoreLogUtils.logInfoOutput(tag, "success");
    }
}
