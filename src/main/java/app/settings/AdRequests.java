/*
 * Holds a static flag with a getter and setter, reports support as always true, and builds an ad
 * request with default builder settings.
 */
package app.settings;

import com.google.android.gms.ads.AdRequest;

public class AdRequests {

    private static boolean adFlag;

    public static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        return builder.build();
    }

    public static boolean isFlagSet() {
        return adFlag;
    }

    public static void setFlag(boolean flag) {
        AdRequests.adFlag = flag;
    }

    public static boolean isSupported() {
        return true;
    }

}
