/*
 * Reports whether the network country code the phone is registered on is "cn", in any case.
 * Without a telephony service it returns false.
 */
package com.gartanex.Utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class LocationUtils {

    public static boolean isChina(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String countryIso = tm.getNetworkCountryIso(); // 网络注册的国家
            return "cn".equalsIgnoreCase(countryIso);
        }
        return false;
    }
}
