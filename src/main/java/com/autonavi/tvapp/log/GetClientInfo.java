/*
 * Gathers device details for log lines and does small file reads and writes. getClientInfo joins a
 * formatted timestamp, the package name, the first non-loopback IP and the Wi-Fi MAC into one
 * line; writeFileData and readFileData append to and read back files in the app's private storage.
 * loadFileAsString reads any path and drops a leading UTF-8 BOM, and getEthernetMacAddress uses it
 * on the eth0 sysfs file. Most failures are swallowed and show up as null or empty results.
 */
package com.autonavi.tvapp.log;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.apache.http.util.EncodingUtils;

public class GetClientInfo {
	Context mApp = null;
	/**
	 * Reused by every getClientInfo call; SimpleDateFormat holds mutable state, so this object
	 * should not be used from several threads at once.
	 */
	private SimpleDateFormat myLogSdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public GetClientInfo(Context tmApp) {
		mApp = tmApp;
	}

	/**
	 * 获取客户端info信息
	 */
	public String getClientInfo() {
		String packageName = mApp.getPackageName();
		String strIp = getLocalIpAddress();
		String strMac = getWifiMacAddress();
		String recordingTime = myLogSdf.format(new Date());

		// A null IP or MAC is concatenated as the text null.
		return recordingTime + " packName=" + packageName + "&IP="
				+ strIp + "&MAC=" + strMac;
	}

	/**
	 * Opens in append mode and adds a newline, so each call adds one line; any I/O error is
	 * dropped.
	 */
	public void writeFileData(String fileName, String message) {
		try {
			FileOutputStream fout = mApp.openFileOutput(fileName,
					Context.MODE_APPEND);
			byte[] bytes = (message + "\n").getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the empty string if the file is missing or cannot be read.
	 */
	public String readFileData(String fileName) {
		String res = "";
		try {
			FileInputStream fin = mApp.openFileInput(fileName);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * 获取IP地址
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> enNetI = NetworkInterface
					.getNetworkInterfaces(); enNetI.hasMoreElements();) {
				NetworkInterface netI = enNetI.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = netI
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback address in enumeration order, which may be
					// IPv6 and come from any interface; null when there is none or enumeration
					// fails.
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception e) {

		}

		return null;
	}

	/**
	 * 获取MAC地址
	 */
	public String getWifiMacAddress() {
		String addr = null;
		try {
			WifiManager wifi = (WifiManager) mApp
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// Stays null if the Wi-Fi service or its connection info cannot be obtained.
			addr = info.getMacAddress();
		} catch (Exception e) {

		}
		return addr;
	}

	/**
	 * 先读取文件的前3个字节，如果三个字节的内容等于的UTF-8的BOM，那么采用UTF-8的方式读取文件。 否则采用本地默认的方式来读取文件。
	 */
	public static String loadFileAsString(String fileName)

			throws IOException {
		BufferedInputStream stream = new BufferedInputStream(
				new FileInputStream(fileName), 1024);
		try {
			ByteArrayOutputStream p_baos = new ByteArrayOutputStream(1024);
			byte[] block = new byte[1024];
			int readLen = 0;
			int totalLen = 0;
			boolean isUTF8 = false;
			while ((readLen = stream.read(block)) != -1) {
				// The BOM test applies only to the first block read; e.g. EF BB BF followed by 5
				// bytes keeps those 5 bytes and decodes them as UTF-8, otherwise the platform
				// default charset is used.
				if (0 == totalLen && block[0] == (byte) 0xEF
						&& block[1] == (byte) 0xBB && block[2] == (byte) 0xBF) {
					isUTF8 = true;
					p_baos.write(block, 3, readLen - 3);
				} else {
					p_baos.write(block, 0, readLen);
				}
				totalLen = totalLen + readLen;
			}
			return isUTF8 ? new String(p_baos.toByteArray(), "UTF-8")
					: new String(p_baos.toByteArray());
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 获取eth0的Mac地址
	 */
	public String getEthernetMacAddress() {
		String macSerial = "";

		try {
			String str = loadFileAsString("/sys/class/net/eth0/address");
			// Keeps the first 17 characters, the length of six colon-separated two-digit hex
			// pairs, which drops a trailing newline; on IOException the result stays empty.
			macSerial = str.toUpperCase().substring(0, 17);
		} catch (IOException ex) {
		}
		return macSerial;
	}

}
