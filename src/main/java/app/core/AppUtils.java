/*
 * Stateless static helpers, unrelated to one another, for threading, hex encoding, account
 * grouping, layout direction, password rules and the soft keyboard; each works only on its
 * arguments and on Android services.
 */
package app.core;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alrenix.mobileapp.model.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class AppUtils {
    /**
     * True only on the UI thread; Looper.myLooper() is null on threads without a looper, so those
     * also give false.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase digits, high nibble first; masking with 0xFF undoes sign
     * extension, so byte -1 gives v = 255 and "FF", and {0x0A, 0x3C} gives "0A3C".
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Keys are server base URLs and values are the user ids of accounts on that server, in list
     * order; two accounts on one server give one key with two ids, and an empty list gives an
     * empty map.
     */
    static public Map<String, ArrayList<String> > groupByServer(List<Account> accounts)
    {
        Map<String, ArrayList<String> > result = new HashMap<>();
        for (Account a : accounts) {
            String server = a.getFtApiServerBaseUrl();
            ArrayList<String> entry = result.get(server);
            if (entry == null) {
                entry = new ArrayList<>();
                result.put(server, entry);
            }
            entry.add(a.getUserId());
        }
        return result;
    }

    public static boolean isRtl(Locale locale) {
        if (locale == null) {
            return false;
        }

        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * A password passes when it is non-empty, at least six characters long and not made only of
     * ASCII letters: "abcdef" fails, "abc12" fails on length, "abcde1" passes.
     */
    public static boolean isValidPassword(String password) {
        if (TextUtils.isEmpty(password))
            return false;

        final String mIsAlphaPattern = "[a-zA-Z]+";
        if (Pattern.matches(mIsAlphaPattern, password))
            return false;

        int mPasswordLength = 6;
        if (password.length() < mPasswordLength)
            return false;

        return true;
    }

    public static void hideKeyboard(View v) {
        if (v == null) {
            return;
        }

        Context context = v.getContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
