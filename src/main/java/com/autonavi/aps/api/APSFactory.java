/*
 * Builds a fresh APS on each call, rebinding its shared static state to the given context.
 */
package com.autonavi.aps.api;

import android.content.Context;

public class APSFactory 
{

	private static IAPS iaps = null;
	
	/** 
	 * 获取APS，每次调用都会新建实例
	 */  
	public static IAPS getInstance(Context context)
	{
		iaps = new APS(context);
		return iaps;
	}
}
