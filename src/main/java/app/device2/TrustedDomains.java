package app.device2;

import app.device.FeatureFlags;

import okhttp3.HttpUrl;

/**
 * The hosts an activation code may name.
 */
public final class TrustedDomains {

    /**
     * True for an https URL whose host is the in-app API host or matches one of
     * FeatureFlags.PINNED_DOMAINS, where "*." stands for exactly one left-most label.
     */
    public static boolean isTrustedUrl(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null || !httpUrl.isHttps()) {
            return false;
        }
        String host = httpUrl.host();
        if ("api.service.example".equals(host)) {
            return true;
        }
        for (String pattern : FeatureFlags.PINNED_DOMAINS) {
            if (pattern.startsWith("*.")) {
                String suffix = pattern.substring(1);
                int firstDot = host.indexOf('.');
                if (host.endsWith(suffix) && firstDot > 0 && firstDot == host.length() - suffix.length()) {
                    return true;
                }
            } else if (pattern.equals(host)) {
                return true;
            }
        }
        return false;
    }
}
