// Stands in for EasyDeviceInfo's EasySimMod (the library is not served): carrier and country from
// the TelephonyManager.
package github.nisrulz.easydeviceinfo.base;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class EasySimMod {
    private final TelephonyManager tm;

    public EasySimMod(Context context) {
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Network operator name, lowercased; not known on CDMA phones. */
    public final String getCarrier() {
        String result = null;
        if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            result = tm.getNetworkOperatorName().toLowerCase(Locale.getDefault());
        }
        return CheckValidityUtil.checkValidData(CheckValidityUtil.handleIllegalCharacterInResult(result));
    }

    /** The SIM's country when the SIM is ready, otherwise the default locale's; lowercased. */
    public final String getCountry() {
        String result;
        if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            result = tm.getSimCountryIso().toLowerCase(Locale.getDefault());
        } else {
            result = Locale.getDefault().getCountry().toLowerCase(Locale.getDefault());
        }
        return CheckValidityUtil.checkValidData(CheckValidityUtil.handleIllegalCharacterInResult(result));
    }
}
