/*
 * Classifies a token string by how many colon-separated parts it has: one means Activation, two
 * mean Authentication, and anything else is Unknown.
 */
package app.core;

public class Token {
    public String value;
    public TokenType type;

    public Token(String value) {
        this.value = value;
        // String.split drops trailing empty parts, so "abc:" counts as one part.
        String[] parts = value.split(":");

        switch (parts.length) {
            case 1:
                this.type = TokenType.Activation;
                break;
            case 2:
                this.type = TokenType.Authentication;
                break;
            default:
                this.type = TokenType.Unknown;
                break;
        }
    }

    public enum TokenType {
        Activation,
        Authentication,
        Unknown,
    }
}
