/*
 * Fixed flags: enabledFlag copies releaseFlag (true) and disabledFlag copies debugFlag (false). It
 * also holds one wildcard pinned-domain pattern.
 */
package app.device;

public final class FeatureFlags {
    public static final Boolean debugFlag = false;

    public static final String[] PINNED_DOMAINS = { "*.pinned.example" };

    public static final Boolean releaseFlag = true;

    public static final Boolean enabledFlag = releaseFlag;
    public static final Boolean disabledFlag = debugFlag;
}
