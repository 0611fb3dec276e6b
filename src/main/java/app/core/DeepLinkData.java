package app.core;

import android.net.Uri;
import android.util.Base64;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * Parsed deep link.
 * Link host (auth/enroll) and params are grouped in this class
 */
public class DeepLinkData {
  public String host;
  public String userId;
  public String sessionToken;
  public String activationCode;
  public String apiServer;

  public static final String[] AUTH_PARAMS = { "user_id", "session_token" };
  public static final String[] ENROLL_PARAMS = { "activation_code" };

  /**
   * Take URL string and parse the deep-link objects out of it.
   * @param scheme Link scheme
   * @param urlString Link URL string (if applicable)
   * @param isCode Flag to indicate whether potential processing is for raw codes
   * (i.e. there's no schemes and URL processing to be done)
   * @return Parsed DeepLinkData object if there was a valid URL and valid data within it,
   * null otherwise
   */
  public static DeepLinkData parse(String scheme, String urlString, boolean isCode) {
    // Null or empty input returns null before any parsing.
    if (urlString == null || urlString.isEmpty()) {
      return null;
    }

    if (isCode) {
      return parseCode(urlString);
    }

    Uri uri = Uri.parse(urlString);

    boolean valid = false;

    // Check if the URI contains a valid combination of parameters
    if (uri != null && scheme.equalsIgnoreCase(uri.getScheme())) {
      // Only host auth or enroll with all of its required params counts as valid; the host match
      // is case-sensitive.
      Set<String> params = uri.getQueryParameterNames();
      switch (uri.getHost()) {
      case "auth":
        if (params.containsAll(Arrays.asList(AUTH_PARAMS))) {
          valid = true;
        }
        break;
      case "enroll":
        if (params.containsAll(Arrays.asList(ENROLL_PARAMS))) {
          valid = true;
        }
        break;
      default:
        break;
      }
    }

    // If we haven't found the deep link parameters assume this is a pure code
    if (!valid) {
      // A code such as user:token reads as an opaque URI, which has no parameters
      if (uri.isOpaque() || uri.getQueryParameterNames().size() == 0) {
        // No parameters, assume pure code; without a host it is the whole string
        return parseCode(uri.getHost() != null ? uri.getHost() : urlString);
      }
      return null;
    }

    // Handle enrollment QR codes
    if (uri.getHost().equalsIgnoreCase("enroll")) {
      // An enroll link returns its activation code parsed as a raw code, so every field comes from
      // the code and none from the other link params.
      return parseCode(uri.getQueryParameter("activation_code"));
    }

    // Fill the DeepLinkData structure based on our found values
    DeepLinkData deepLinkData = new DeepLinkData();

    deepLinkData.host = uri.getHost();
    deepLinkData.userId = uri.getQueryParameter("user_id");
    deepLinkData.sessionToken = uri.getQueryParameter("session_token");
    deepLinkData.activationCode = uri.getQueryParameter("activation_code");
    // Optional; stays null when ft_api_server is absent.
    deepLinkData.apiServer = uri.getQueryParameter("ft_api_server");

    return deepLinkData;
  }

  /**
   * Parses a raw activation or authentication code.
   * @return Parsed DeepLinkData object, or null if the code is not valid
   */
  public static DeepLinkData parseCode(String code) {
    Token token = new Token(code);
    HashMap<String, String> result = null;

    if (token.type == Token.TokenType.Activation) {
      // Activation code without http(s)://host
      try {
        // Decodes to colon-separated fields: random part, user id, host and an optional port. The
        // port defaults to 443, e.g. r:u:h gives h:443 and r:u:h:8443 gives h:8443.
        String decodedCode = new String(Base64.decode(token.value.getBytes(), Base64.URL_SAFE));
        String[] parts = decodedCode.split(":");
        if (parts.length == 3 || parts.length == 4) {
          result = new HashMap<>();

          result.put("activation_code_random_part", parts[0]);
          result.put("user_id", parts[1]);
          result.put("ft_api_server", parts[2] + ":" + (parts.length == 4 ? parts[3] : "443"));
        }
      } catch (Exception ex) {
        // Bad Base64 or a decoding failure makes the code invalid.
        result = null;
      }

    } else if (token.type == Token.TokenType.Authentication) {
      // Authentication code without https://host
      result = null;
      String[] parts = token.value.split(":");
      // Needs exactly user_id:session_token; one extra colon makes the code invalid.
      if (parts.length == 2) {
        result = new HashMap<>();

        result.put("user_id", parts[0]);
        result.put("session_token", parts[1]);
      }

    } else {
      result = null;
    }

    if (result == null || token.type == Token.TokenType.Unknown) {
      return null;
    }

    DeepLinkData deepLinkData = new DeepLinkData();

    // Activation codes map to enroll and authentication codes to auth.
    deepLinkData.host = token.type == Token.TokenType.Activation ? "enroll" : "auth";
    deepLinkData.userId = result.get("user_id");
    deepLinkData.sessionToken = result.get("session_token");
    // Holds the raw input for both code kinds, not only activation codes.
    deepLinkData.activationCode = code;
    deepLinkData.apiServer = result.get("ft_api_server");

    return deepLinkData;
  }
}
