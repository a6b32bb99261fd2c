/*
 * Lazily creates one shared instance and caches the device ID from the first TelephonyManager
 * passed in; later calls ignore their argument.
 */
package com.autonavi.aps.api;

import android.telephony.TelephonyManager;

public class TelephoneBean {
    private static String stringDeviceId = null;
    private static TelephoneBean telephoneBean = null;

    protected TelephoneBean() {
	}

    /** 
     * 获取TelephoneBean实例 
     * @param telephonyManager 安卓系统提供的TelephonyManager 
     * @return TelephoneBean实例 
     */  
    public static TelephoneBean getInstance(TelephonyManager telephonyManager){ 
        if (telephoneBean == null){ 
        	telephoneBean = new TelephoneBean(); 
            // Read once, so a null ID from the first manager stays cached.
            stringDeviceId = telephonyManager.getDeviceId();
        }
        return telephoneBean; 
    } 
    
	public String getDeviceId() {
		return stringDeviceId;
	}
}
