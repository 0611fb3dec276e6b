// Stands in for EasyDeviceInfo's EasyDeviceMod (the library is not served): device facts from
// android.os.Build.
package github.nisrulz.easydeviceinfo.base;

import android.content.Context;
import android.os.Build;

public class EasyDeviceMod {
    public EasyDeviceMod(Context context) {
    }

    public final String getModel() {
        return CheckValidityUtil.checkValidData(CheckValidityUtil.handleIllegalCharacterInResult(Build.MODEL));
    }

    public final String getDevice() {
        return CheckValidityUtil.checkValidData(Build.DEVICE);
    }

    public final String getOSVersion() {
        return CheckValidityUtil.checkValidData(Build.VERSION.RELEASE);
    }
}
