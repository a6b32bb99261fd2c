/*
 * Supplies client identifiers from the application context that MainActivity.onCreate stores, so
 * both methods need that to have run first. The single instance is created lazily without
 * synchronization.
 */
package com.autonavi.tvapp.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.autonavi.aps.api.TelephoneBean;
import com.autonavi.tvapp.MainActivity;
import com.autonavi.tvapp.log.GetClientInfo;

public class ClientInfoUtil {
    private static ClientInfoUtil mInstance = null;

    private ClientInfoUtil() {
    }

    public static ClientInfoUtil getInstance() {
        if (mInstance == null) {
            mInstance = new ClientInfoUtil();
        }

        return mInstance;
    }

    /**
     * 设备号：有则用电话设备号，否则用eth0的MAC，再否则用WIFI的MAC
     */
    public String getDeviceIdEx() {
        String deviceId = null;

        // Any exception from the telephony lookup is dropped, which leaves deviceId null so the
        // MAC fallbacks below still run.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) MainActivity.getApp().getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = TelephoneBean.getInstance(telephonyManager).getDeviceId();
        } catch (Exception e) {
        }

        GetClientInfo clientInfo = new GetClientInfo(MainActivity.getApp());

        // isEmpty covers both a null and an empty id; if all three sources are empty, the result
        // is null or empty.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = clientInfo.getEthernetMacAddress();
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = clientInfo.getWifiMacAddress();
        }

        return deviceId;
    }

    public String toPostString() {
        GetClientInfo clientInfo = new GetClientInfo(MainActivity.getApp());

        // Values are joined unencoded, and the MAC is always the Wi-Fi one, whichever source
        // getDeviceIdEx used.
        return "packName=" + MainActivity.getApp().getPackageName()
                + "&IP=" + clientInfo.getLocalIpAddress()
                + "&MAC=" + clientInfo.getWifiMacAddress();
    }
}
