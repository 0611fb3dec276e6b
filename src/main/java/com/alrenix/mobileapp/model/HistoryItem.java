/*
 * Builds a title, subtitle, success flag and date from one History record.
 */
package com.alrenix.mobileapp.model;

import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

public class HistoryItem {

    public String   title;
    public String   subtitle;
    public boolean  success;
    public Date     date;

    /**
     * history and its details must not be null; the title falls back to defaultTitle when the type
     * is null or empty.
     */
    public HistoryItem(History history, String defaultTitle) {
        HistoryDetails details = history.getDetails();
        String ip = details.getLoginDeviceIP();
        success = details.isSuccess();
        date = history.getDate();

        title = details.getType();
        if (TextUtils.isEmpty(title)) {
            title = defaultTitle;
        }

        String country = history.getCountry();
        if (TextUtils.isEmpty(ip)) {
            ip = "No location information";
        }
        else if (!TextUtils.isEmpty(country)) {
            // The country code becomes its name in the default locale, so DE with an English
            // locale gives Germany (ip); an IP with no country is shown alone.
            ip = String.format("%s (%s)", new Locale("", country).getDisplayCountry(), ip);
        }
        subtitle = ip;
    }

}
