/*
 * Reports network state from ConnectivityManager, obtained through MainActivity.getApp(). ANServer
 * uses it to decide whether to connect and whether to route requests through the carrier gateway.
 * A single instance is created on first use by getInstance and reused afterwards.
 */
package com.autonavi.tvapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.autonavi.tvapp.MainActivity;

public class NetworkManager {
    private static NetworkManager mInstance = null;
    
    private NetworkManager() {
    }
    
    public static NetworkManager getInstance() {
        if (mInstance==null) {
            mInstance = new NetworkManager();
        }
        
        return mInstance;
    }
    
    /**
     * Returns true if any network in getAllNetworkInfo is CONNECTED. It returns false when the
     * service or the list is unavailable.
     */
    public boolean isNetworkAvailable() {
        boolean result = false;
        
        ConnectivityManager connectivity = (ConnectivityManager) MainActivity.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (connectivity == null) {
            result = false;
        } else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        result = true;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns true at the first network that is mobile, connected, and has extra info equal to
     * "cmwap", compared without regard to case; otherwise it returns false.
     */
    public boolean isCMWap() {
        boolean result = false;
        
        ConnectivityManager connectivity = (ConnectivityManager) MainActivity.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (connectivity == null) {
            result = false;
        } else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getType() == ConnectivityManager.TYPE_MOBILE 
                            && info[i].getState() == NetworkInfo.State.CONNECTED
                            && "cmwap".equalsIgnoreCase(info[i].getExtraInfo())){
                        return true;
                    }
                }
            }
        }
        
        return result;
    }
}
