/*
 * Parses "major.minor.patch" strings with an optional "-preRelease" suffix into public fields,
 * prints them back and orders them. Anything after the first hyphen belongs to preRelease, with no
 * separate build metadata.
 */
package app.core;

public class SemanticVersion implements Comparable<SemanticVersion> {
    public int major;
    public int minor;
    public int patch;
    public String preRelease;

    public static SemanticVersion parse(String input) throws IllegalArgumentException {
        if (input == null)
            throw new IllegalArgumentException("Invalid semantic version (null)");

        SemanticVersion semanticVersion = new SemanticVersion();

        final String[] parts = input.split("\\.", 3);

        if (parts.length != 3)
            throw new IllegalArgumentException("Invalid semantic version");

        final String[] thirdPart = parts[2].split("-", 2);

        try {
            semanticVersion.major = Integer.parseInt(parts[0]);
            semanticVersion.minor = Integer.parseInt(parts[1]);
            semanticVersion.patch = Integer.parseInt(thirdPart[0]);

            // After parse, preRelease is never null; toString and compareTo call methods on it and
            // rely on that.
            if (thirdPart.length == 2)
                semanticVersion.preRelease = thirdPart[1];
            else
                semanticVersion.preRelease = "";
        }
        catch (Exception e) {
            // A non-numeric or out-of-range number is reported with the same
            // IllegalArgumentException as a wrong part count.
            throw new IllegalArgumentException("Invalid semantic version");
        }
        return semanticVersion;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch + (preRelease.isEmpty() ? "" : ("-" + preRelease));
    }

    @Override
    public int compareTo(SemanticVersion other) {
        if (major != other.major)
            return major > other.major ? 1 : -1;

        if (minor != other.minor)
            return minor > other.minor ? 1 : -1;

        if (patch != other.patch)
            return patch > other.patch ? 1 : -1;

        // When the numbers are equal, a version without preRelease ranks above one with it, so
        // 1.0.0 > 1.0.0-rc.
        if (preRelease.isEmpty() && other.preRelease.isEmpty()) {
            return 0;
        }
        else if (preRelease.isEmpty() && (other.preRelease.length() > 0)) {
            return 1;
        }
        else if ((preRelease.length() > 0) && other.preRelease.isEmpty()) {
            return -1;
        }
        else {
            // Pre-release strings compare by char codes rather than by dot-separated identifiers:
            // "alpha" < "beta", "rc" < "rc1" because a shorter prefix ranks lower, and "rc10" <
            // "rc2" because '1' < '2'.
            int i = 0;
            while (i < preRelease.length() && i < other.preRelease.length()) {
                if (preRelease.charAt(i) > other.preRelease.charAt(i)) {
                    return 1;
                }
                else if (preRelease.charAt(i) < other.preRelease.charAt(i)) {
                    return -1;
                }
                i++;
            }
            if ((i == preRelease.length()) && (i == other.preRelease.length()))
                return 0;
            else if ((i == preRelease.length()) && (i < other.preRelease.length()))
                return -1;
            else
                return 1;
        }
    }
}
