// Stands in for EasyDeviceInfo's CheckValidityUtil (the library is not served): the result clean-up
// its modules share. Null or empty becomes "unknown"; spaces become '_'.
package github.nisrulz.easydeviceinfo.base;

final class CheckValidityUtil {
    private CheckValidityUtil() {
    }

    static String checkValidData(String data) {
        return data == null || data.length() == 0 ? "unknown" : data;
    }

    static String handleIllegalCharacterInResult(String result) {
        return result != null && result.contains(" ") ? result.replaceAll(" ", "_") : result;
    }
}
