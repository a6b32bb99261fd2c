/*
 * Collects licence, product name, telephony identifiers, the active network and up to four Wi-Fi
 * access points into an XML document. It encrypts that document with Des inside an outer envelope,
 * posts it to a location server and turns the decrypted reply into a Location. All fields are
 * static, so every instance shares one context, receiver, scan list and cache, and building a new
 * instance rebinds them. getCurrentLocation serves the cached result for 2000 ms, or while the
 * rebuilt request is unchanged.
 */
package com.autonavi.aps.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class APS implements IAPS 
{	
	private static String stringLicence = null;
	private static String stringProductName = null;
	
	private static APS aps = null;
	private static Context context = null;

	private static ConnectivityManager connectivityManager = null;
	private static WifiManager wifiManager = null;
	private static TelephonyManager telephonyManager = null;
	
	/**
	 * Replaced wholesale by the receiver on each scan-results broadcast and read by
	 * getCurrentStatus.
	 */
	private static List<ScanResult> listScanResult = new ArrayList<ScanResult>();

	private static Des des = new Des("PLACEHOLDER_DES_KEY_24BY");
	private static MyBroadcastReceiver myBroadcastReceiver = null;
	private static WifiInfo mainWifiInfo = null;

	/**
	 * Cache for getCurrentLocation: the last encrypted request, its parsed result and when it was
	 * received; a zero time forces a fresh check.
	 */
	private static String stringLastRequestApsXml = null;
	
	private static  Location locationLastResponseAps = null;
	private static long  longLastResponseTime = 0;
	
	public APS(Context context)
	{
		try
		{
			// Drops the receiver registered by an earlier instance; on the very first construction
			// context is still null and the exception is swallowed.
			APS.context.unregisterReceiver(myBroadcastReceiver);
		}
		catch (Exception e)
		{
		}
		APS.context = context;
		// Must be set before startWifiListener, which creates the receiver through aps and
		// registers it with APS.context.
		aps = this;
		startWifiListener();
		telephonyManager = (TelephonyManager)APS.context.getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager)APS.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}


	@Override
	public void setLicence(String licence) 
	{
		APS.stringLicence = licence;
	}

	private String getLicence()
	{
		return APS.stringLicence;
	}
	
	@Override
	public void setProductName(String productName) 
	{
		APS.stringProductName = productName;
	}

	public String getProductName()
	{
		return APS.stringProductName;
	}


	
	/**
	 * 2秒内或请求内容未变化时直接返回上次的定位结果，否则向服务器重新请求。
	 */
	@Override
	public Location getCurrentLocation(android.location.Location loc) throws Exception 
	{
		// With longLastResponseTime at 0 this is false for any real clock; within 2000 ms the
		// cached value is returned even if it is null.
		if ((System.currentTimeMillis() - longLastResponseTime) < 2000)
		{
			return(locationLastResponseAps);
		}
		else
		{
			String locationRequestXml = getCurrentStatus();
			// Example: the same access points and network as last time give an identical request
			// string, so no network call is made as long as a result was cached.
			if(locationRequestXml.equalsIgnoreCase(stringLastRequestApsXml)&&(locationLastResponseAps != null))
			{
				return locationLastResponseAps;
			}
			else
			{
				stringLastRequestApsXml = locationRequestXml;
				locationLastResponseAps = getResponse(stringLastRequestApsXml);
				longLastResponseTime = System.currentTimeMillis();
				return locationLastResponseAps;
			}
		}
	}
	
	@Override
	public String getVersion() 
	{
		return ("1.0.201203011645");
	}

	private static void startWifiListener()
	{
		wifiManager = (WifiManager)APS.context.getSystemService(Context.WIFI_SERVICE);
		myBroadcastReceiver = aps.new MyBroadcastReceiver();
		// Scanning is only started when Wi-Fi is on; the scan runs on a throwaway thread and its
		// results arrive later through the receiver.
		if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
		{
			mainWifiInfo = wifiManager.getConnectionInfo();
			new Thread()
			{
				@Override
				public void run()
				{
					wifiManager.startScan();
				}
			}.start();
		}
		IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		APS.context.registerReceiver(myBroadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroy() 
	{
		try
		{
			context.unregisterReceiver(myBroadcastReceiver);
		}
		catch (Exception e)
		{
		}
		myBroadcastReceiver = null;
		listScanResult.clear();
		telephonyManager = null;
		connectivityManager = null;
		wifiManager = null;
		mainWifiInfo = null;
		aps = null;
		stringLastRequestApsXml = null;
		locationLastResponseAps = null;
		stringLicence = null;
		stringProductName = null;
	}

	private synchronized String getCurrentStatus()
	{
		if ((APS.stringLicence != null) && (APS.stringProductName == null))
		{
		}
		
		// The scan started here completes asynchronously, so the request below uses the list from
		// an earlier scan.
		if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					wifiManager.startScan();
				}
			}.start();
		}
		StringBuilder stringLocation = new StringBuilder();
		stringLocation.append("<?xml version=\"1.0\" encoding=\"GBK\" ?>");
		stringLocation.append("<location>");
		// A null licence or product name is appended as the text null.
		stringLocation.append("<license>").append(APS.this.getLicence()).append("</license>");
		stringLocation.append("<src>").append(APS.this.getProductName()).append("</src>");

		try
		{
			// Device ID, operator name and line number are joined by '#'; any exception, such as
			// one from a missing permission, is ignored.
			stringLocation.append("<imei>").append(telephonyManager.getDeviceId())
							.append("#").append(telephonyManager.getNetworkOperatorName())
							.append("#").append(telephonyManager.getLine1Number())
							.append("</imei>");
		}
		catch (Exception e)
		{
		}

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo != null && networkInfo.isAvailable())
		{
			if(networkInfo.isConnected())
			{
				stringLocation.append("<network>").append(networkInfo.toString()).append("</network>");
			}
		}

		if(listScanResult.size()>0)
		{
			StringBuilder stringMacs = new StringBuilder();
			// Takes indices 0 to 3: with six results, four entries like bssid,level* are written;
			// with two results, both are written.
			for(int i=0;i<listScanResult.size()&&i<=3;i++)
			{
				ScanResult scanResult = listScanResult.get(i);
				stringMacs.append(scanResult.BSSID).append(",").append(scanResult.level).append("*");
			}
			stringLocation.append("<macs>").append(stringMacs.toString()).append("</macs>");
		}
		else if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
		{
			mainWifiInfo = wifiManager.getConnectionInfo();
			if(mainWifiInfo!=null && mainWifiInfo.getBSSID()!=null)
			{
				stringLocation.append("<macs>").append(mainWifiInfo.getBSSID()).append(",")
								.append(mainWifiInfo.getRssi()).append("*")
								.append("</macs>");
			}
		}
		stringLocation.append("</location>");

		StringBuilder stringSaps = new StringBuilder();
		stringSaps.append("<?xml version=\"1.0\" encoding=\"GBK\" ?>");
		stringSaps.append("<saps>");
		stringSaps.append("<src>").append(APS.this.getProductName()).append("</src>");
		try
		{
			// An encryption failure leaves out the sreq element and only prints the trace.
			stringSaps.append("<sreq>").append(des.encrypt(stringLocation.toString())).append("</sreq>");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		stringSaps.append("</saps>");
		return(stringSaps.toString());
	}
	
	private synchronized Location getResponse(String  stringSaps) throws Exception{

		// The reply is the outer envelope; its sres text is hex ciphertext that decrypts to the
		// location XML in GBK.
		String stringResponseSaps = NetManagerApache.getInstance(context).doPostXmlAsString("http://aps.amap.com/APS/r",stringSaps);
		if(stringResponseSaps!=null && stringResponseSaps.length()>0){
			String stringLocation = new ParserResponse().ParserSapsXml(stringResponseSaps);
			stringLocation = des.decrypt(stringLocation,"GBK");
			
			if(stringLocation!=null && stringLocation.length()>0){
				Location locationAps = new ParserResponse().ParserLocationXml(stringLocation);
				// A cenx of 0 or below, which the parser also sets for unparsable numbers, counts
				// as no fix and yields null.
				return ((locationAps != null) && (locationAps.getCenx() > 0) ? locationAps : null);
			}else{
				return null;
			}
		}else{
			return null;
		}
	}

	class MyBroadcastReceiver extends BroadcastReceiver
	{
		private MyBroadcastReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				listScanResult = wifiManager.getScanResults();
			} 
			else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_TIME_CHANGED) 
					|| intent.getAction().equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED)) 
			{
				// Forces the next getCurrentLocation past the 2000 ms check.
				longLastResponseTime = 0;
			}
		}
	}
}
