/*
 * Holds app-wide constants: the package name, the user agent, the network timeout in milliseconds,
 * and the thresholds ANServer uses to limit how often download progress is reported.
 */
package com.autonavi.tvapp.util;

public class Constant {
	
	public static class Global{
		public static final String LOG_ERROR			= "AMap Error";
		
		/*
		 * User
		 */
		public static final String 	PACKAGE      		= "com.autonavi.tvapp";
		public static final String 	USER_AGENT    		= "AutoNaviTVMap";
		/*
		 * Network
		 */
		public static int 	TIMEOUT    			= 20000;
		/**
		 * In bytes; together with MIN_PROGRESS_TIME, it must be exceeded before a new progress
		 * message is sent.
		 */
		public static final int 	MIN_PROGRESS_STEP 	= 4096;
		public static final int 	MIN_PROGRESS_TIME	= 1500;
		public static String 	MYLOCATION			= PACKAGE;
	}
}
