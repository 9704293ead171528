package com.cyvovik.bydautolock.bydapi;

/**
 * The vehicle cloud of one region. The hosts are placeholders: the real addresses are not known
 * here. The Java system property byd.cloud.url, when set, replaces the base URL of every region,
 * e.g. to point the app at the stand-in in stubs/.
 */
public class BydConfig {
    private static final String URL_PROPERTY = "byd.cloud.url";

    private final String baseUrl;

    private BydConfig(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static BydConfig europe() { return new BydConfig(baseUrl("https://eu.vehicle-cloud.example")); }

    public static BydConfig korea() { return new BydConfig(baseUrl("https://kr.vehicle-cloud.example")); }

    /** Without a trailing slash, so paths can be appended as "/api/...". */
    public String getBaseUrl() { return baseUrl; }

    // The property is read when the config is built, so it must be set before that.
    private static String baseUrl(String regionUrl) {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.trim().isEmpty()) url = regionUrl;
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }
}
