package common.text;

/**
 * String concatenation helpers.
 */
public final class MessageBuilder {

    public static String concat(String first, String second) {
        return first.concat(second);
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
