/*
 * Holds the six endpoint addresses that UniKey.init copies into a CoreUrls. The constructor checks
 * its inputs before storing any of them, so a failed check throws UnikeyException and no object is
 * produced.
 */
package com.belrevan.unikeysdk;

import com.belrevan.coresdk.CoreException;

public class UnikeyUrls {
    String applyPluginUrl;
    String challengeUrl;
    String biAuthDataUrl;
    String checkBiAuthDataUrl;
    String verifyAppUrl;
    String confirmApplyPluginUrl;

    public UnikeyUrls(String applyPluginUrl, String challengeUrl, String biAuthDataUrl,
                      String checkBiAuthDataUrl, String verifyAppUrl, String confirmApplyPluginUrl)
            throws UnikeyException {
        // Five are checked; verifyAppUrl is stored as given, even if null or empty.
        checkNotEmpty(applyPluginUrl);
        checkNotEmpty(challengeUrl);
        checkNotEmpty(biAuthDataUrl);
        checkNotEmpty(checkBiAuthDataUrl);
        checkNotEmpty(confirmApplyPluginUrl);

        this.applyPluginUrl = applyPluginUrl;
        this.challengeUrl = challengeUrl;
        this.biAuthDataUrl = biAuthDataUrl;
        this.checkBiAuthDataUrl = checkBiAuthDataUrl;
        this.verifyAppUrl = verifyAppUrl;
        this.confirmApplyPluginUrl = confirmApplyPluginUrl;
    }

    /**
     * Null or "" throws PARAM_ERROR; a string of only spaces passes.
     */
    private static void checkNotEmpty(String property) throws UnikeyException {
        if (property == null || property.isEmpty()) {
            throw new UnikeyException(CoreException.PARAM_ERROR, "param is null or empty");
        }
    }
}
