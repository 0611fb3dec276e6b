/*
 * Re-exports the two feature flags and holds the pin list and a date pattern.
 */
package app.device;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PinConfig {

    public static final Boolean enabledFlag = FeatureFlags.enabledFlag;
    public static final Boolean disabledFlag = FeatureFlags.disabledFlag;

    /**
     * Wrapped as unmodifiable, so add or remove calls throw UnsupportedOperationException. Each
     * entry is a "sha256/" prefix followed by a base64 hash.
     */
    public static final List<String> SHA256_PINS =
            Collections.unmodifiableList(
                    Arrays.asList(
                            "sha256/6w6wE1+9xfpEErSOWjLCa3BTQkIfxZ/zuUFkzTghSTQ=",
                            "sha256/L/QKgqjeUluwZCvMt/ua06JsWwDpPeQlCj5FxYkbw/k=",
                            "sha256/JvqWqjtE4N8pmvrwxLOJHxnA6DjxvUFVu3iYAEArV+s=",
                            "sha256/Gt6pAPYVp+hu/LUYl7IwLtgtTB6KBwbokyHRij4BXmY=",
                            "sha256/7GSd6ZT+E9z1GWfcdF8o5FH7zVXCosyR80VrwkBDVOI=",
                            "sha256/odn+JFtVuu+8OUJA6FQ7Ffrb0cJBUyv/eCJcv2xM9iw=",
                            "sha256/jT2WhrTA4QvRUb7sUp3Z3OVkxJCs5VyXT97vje/K+Jo="));

    /**
     * Not final, unlike the other fields. The pattern gives a day name, day, month name, year,
     * 24-hour time and a numeric zone offset.
     */
    public static String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
}
