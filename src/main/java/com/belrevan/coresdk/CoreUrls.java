/*
 * Carries the six server URLs Core posts to. The fields are final and package-private, so they are
 * fixed at construction and read only inside this package.
 */
package com.belrevan.coresdk;

/**
 * The server's six URLs, in the order UniKey.init passes them; Core reads the fields.
 */
public class CoreUrls {
    final String applyPluginUrl;
    final String challengeUrl;
    final String biAuthDataUrl;
    final String checkBiAuthDataUrl;
    /**
     * May be null or empty; checkApp then skips its app-verification request.
     */
    final String verifyAppUrl;
    final String confirmApplyPluginUrl;

    public CoreUrls(String applyPluginUrl, String challengeUrl, String biAuthDataUrl,
                    String checkBiAuthDataUrl, String verifyAppUrl, String confirmApplyPluginUrl) {
        this.applyPluginUrl = applyPluginUrl;
        this.challengeUrl = challengeUrl;
        this.biAuthDataUrl = biAuthDataUrl;
        this.checkBiAuthDataUrl = checkBiAuthDataUrl;
        this.verifyAppUrl = verifyAppUrl;
        this.confirmApplyPluginUrl = confirmApplyPluginUrl;
    }
}
