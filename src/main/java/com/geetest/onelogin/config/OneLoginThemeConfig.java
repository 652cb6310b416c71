package com.geetest.onelogin.config;

/**
 * What the auth page shows from the app: the privacy clause's name and the URL of its page.
 */
public class OneLoginThemeConfig {
    private final String privacyName;
    private final String privacyUrl;

    public OneLoginThemeConfig(String privacyName, String privacyUrl) {
        this.privacyName = privacyName;
        this.privacyUrl = privacyUrl;
    }

    public String getPrivacyName() {
        return privacyName;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }
}
