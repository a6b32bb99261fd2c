/*
 * Posts one XML document over HTTP and returns the reply body as a string. It works through one
 * lazily created shared instance, and getInstance is synchronized so that concurrent first calls
 * still create only one. Each call builds its own client and shuts that client down afterwards,
 * and any failure propagates to the caller.
 */
package com.autonavi.aps.api;

import android.content.Context;

import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.util.EntityUtils;

public class NetManagerApache 
{
	private static NetManagerApache netManagerApache = null;

	private NetManagerApache()
	{
	}

	public static synchronized NetManagerApache getInstance(Context context)
	{
		if (netManagerApache == null)
		{
			netManagerApache = new NetManagerApache();
		}
		return netManagerApache;
	}

	/**
	 * POST定位XML（按其声明的GBK编码），返回应答内容
	 */
	public String doPostXmlAsString(String url, String xml) throws Exception
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 经由系统代理设置（ProxySelector）访问
		httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(
				httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		try
		{
			HttpPost httpPost = new HttpPost(url);
			// The body is encoded in GBK, and the reply is decoded in GBK whatever charset it
			// declares.
			StringEntity stringEntity = new StringEntity(xml, "GBK");
			stringEntity.setContentType("text/xml; charset=GBK");
			httpPost.setEntity(stringEntity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			return EntityUtils.toString(httpResponse.getEntity(), "GBK");
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}
}
