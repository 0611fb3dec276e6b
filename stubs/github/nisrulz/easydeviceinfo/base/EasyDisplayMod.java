// Stands in for EasyDeviceInfo's EasyDisplayMod (the library is not served): the default display's
// resolution from the WindowManager.
package github.nisrulz.easydeviceinfo.base;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class EasyDisplayMod {
    private final Display display;

    public EasyDisplayMod(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm != null ? wm.getDefaultDisplay() : null;
    }

    /** Height first, e.g. "1920x1080". */
    public final String getResolution() {
        String result = "";
        if (display != null) {
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            result = dm.heightPixels + "x" + dm.widthPixels;
        }
        return CheckValidityUtil.checkValidData(result);
    }
}
