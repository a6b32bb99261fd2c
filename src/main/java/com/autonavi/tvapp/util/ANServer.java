/*
 * Builds one HttpURLConnection per instance from a stored URL and method, writes a form-style
 * parameter string as the request body, and returns the reply as text, as a gzip-decoded string,
 * or as a file on disk with optional progress messages. Callers first call connect, connectGzip or
 * a create method, which fills mConnection. A request or store method then writes the body and
 * reads the reply, and closeConnection disconnects. NetworkManager decides whether a connection is
 * attempted at all and whether it is routed through the carrier gateway. Errors are caught and
 * surface only as false, null or a handler message.
 */
package com.autonavi.tvapp.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.autonavi.tvapp.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ANServer {
    /**
     * Charset name for decoding replies: requestServer uses the platform default while it is null,
     * and requestServerByte sets it to UTF-8 when it is empty.
     */
    private String mEncode;
    private String mMethod;
    /**
     * Filled by createConnection or createGzipConnection and set back to null when setup throws;
     * every request method does nothing and returns null or false while it is null.
     */
    HttpURLConnection mConnection;
    private String mUrl;

    public ANServer(String url, String method) {
        mUrl = url;
        mMethod = method;
        mConnection = null;
        mEncode = null;
    }
    
    /**
     * encode names the charset used to decode text replies.
     */
    public ANServer(String url, String method, String encode) {
        mUrl = url;
        mMethod = method;
        mEncode = encode;
        mConnection = null;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public String getMethod() {
        return mMethod;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public HttpURLConnection getConnection() {
        return mConnection;
    }
    
    /**
     * Returns false without touching mConnection when no network reports CONNECTED; otherwise it
     * returns createConnection's result.
     */
    public boolean connect() {
        if (NetworkManager.getInstance().isNetworkAvailable()) {
            return createConnection();
        } else {
            return false;
        }
    }
    
    /**
     * Uses the same network check and returns the same result as connect().
     */
    public boolean connect(Context context) {
        if (NetworkManager.getInstance().isNetworkAvailable()) {
            return createConnection();
        } else {
            return false;
        }
    }
    
    /**
     * Only configures mConnection. HttpURLConnection does not open the socket until a stream is
     * first requested, so the headers and timeouts set here take effect when a request method
     * later asks for the output or input stream. A malformed URL or any setup exception makes it
     * return false and clears mConnection.
     */
    public boolean createConnection() {
        boolean result = true;

        try {
            URL url  = new URL(mUrl);

            if (NetworkManager.getInstance().isCMWap()) {
                // CMWAP: go through the carrier gateway and pass the real host in a header
                String subUrl = mUrl.substring(7);
                String address = "http://10.0.0.172";
                String host = "";
                
                int index = subUrl.indexOf("/");
                
                if (index > 0) {
                    host = subUrl.substring(0,index);
                    address = address + subUrl.substring(index);
                } else {
                    host = subUrl;
                }
                
                url = new URL(address);
                mConnection = (HttpURLConnection) url.openConnection();
                mConnection.addRequestProperty("X-Online-Host", host);
            } else {
                mConnection  = (HttpURLConnection) url.openConnection();
            }

            mConnection.setRequestMethod(mMethod);
            mConnection.setDoInput(true);
            
            // Only POST enables a request body here, whereas createGzipConnection enables it for
            // every method.
            if (mMethod.equalsIgnoreCase("post")) {
                mConnection.setDoOutput(true);
            }

            mConnection.setRequestProperty("User-Agent", Constant.Global.USER_AGENT);
            // getCookie builds a fresh value on each call, so every connection carries a different
            // timestamp.
            mConnection.setRequestProperty("Cookie", getCookie());
            
            // Both timeouts are in milliseconds and come from Constant.Global.TIMEOUT, a non-final
            // field that can be changed at run time.
            mConnection.setConnectTimeout(Constant.Global.TIMEOUT);
            mConnection.setReadTimeout(Constant.Global.TIMEOUT);
        } catch (Exception e) {
            result       = false;
            mConnection  = null;
        }
        
        return result;
    }
    
    public boolean connectGzip() {
        if (NetworkManager.getInstance().isNetworkAvailable()) {
            return createGzipConnection();
        } else {
            return false;
        }
    }
    
    /**
     * Same routing and setup as createConnection, except that output is always enabled and the
     * request advertises gzip and deflate encodings for requestGzip to decode.
     */
    public boolean createGzipConnection() {
        boolean result = true;

        try {
            URL url  = new URL(mUrl);

            if (NetworkManager.getInstance().isCMWap()) {
                // CMWAP: go through the carrier gateway and pass the real host in a header
                String subUrl = mUrl.substring(7);
                String address = "http://10.0.0.172";
                String host = "";
                
                int index = subUrl.indexOf("/");
                
                if (index > 0) {
                    host = subUrl.substring(0,index);
                    address = address + subUrl.substring(index);
                } else {
                    host = subUrl;
                }
                
                url = new URL(address);
                
                mConnection = (HttpURLConnection) url.openConnection();
                mConnection.addRequestProperty("X-Online-Host", host);
            } else {
                mConnection  = (HttpURLConnection) url.openConnection();
            }

            mConnection.setRequestMethod(mMethod);
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);

            mConnection.setRequestProperty("User-Agent", Constant.Global.USER_AGENT);
            mConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            mConnection.setRequestProperty("Cookie", getCookie());
            
            mConnection.setConnectTimeout(Constant.Global.TIMEOUT);
            mConnection.setReadTimeout(Constant.Global.TIMEOUT);
        } catch (Exception e) {
            result       = false;
            mConnection  = null;
        }
        
        return result;
    }
   
    /**
     * Appends the authority and device id before sending. For example, "a=1" becomes
     * "a=1&authority=lbs&uid=" followed by the id. A connect method must have succeeded first, or
     * the result is null.
     */
    public String requestServerEx(String strParam) {
        StringBuilder param = new StringBuilder(strParam);

        param.append("&authority=lbs&uid=");
        param.append(ClientInfoUtil.getInstance().getDeviceIdEx());
        return requestServer(param.toString());
    }

    public String requestTagServer(String strParam) {
        return requestServer(strParam);
    }
  
    /**
     * Appends, in this order, the uid, the client info post string and authority=lbs, each joined
     * with "&", and then sends the result through requestServer.
     */
    public String requestServerImp(String strParam) {
        StringBuilder param = new StringBuilder(strParam);
        
        param.append("&uid=");
        param.append(ClientInfoUtil.getInstance().getDeviceIdEx());
        param.append("&");
        param.append(ClientInfoUtil.getInstance().toPostString());
        param.append("&");
        param.append("authority=lbs");
        
        return requestServer(param.toString());
    }

    /**
     * Builds the same parameter string as requestServerImp but sends it through requestServerByte,
     * so the reply is capped at 1 MiB and decoded as UTF-8 unless mEncode is set.
     */
    public String requestServerImpByte(String strParam) {
        StringBuilder param = new StringBuilder(strParam);
        
        param.append("&uid=");
        param.append(ClientInfoUtil.getInstance().getDeviceIdEx());
        param.append("&");
        param.append(ClientInfoUtil.getInstance().toPostString());
        param.append("&");
        param.append("authority=lbs");
        
        return requestServerByte(param.toString());
    }

    /**
     * Streams the reply into a file and posts progress messages to the handler: what=1 with arg1
     * as a percentage while the data arrives, and what=0 with arg1=-1 if any step throws. When
     * mConnection is null the method returns without sending any message.
     */
    public void storeDataWithHandler(String params, String strFileName, Handler handler) {
        int             fileSize        = 0;
        BufferedWriter  bufferedWriter  = null;
        InputStream     inputStream     = null;
        FileOutputStream output = null;
        
        try {
            if (mConnection != null) {
                // The body is written only for POST, matching createConnection, which enables
                // output only for that method.
                if (mMethod.equalsIgnoreCase("post")) {
                    OutputStream outputStream = mConnection.getOutputStream();
                    if (params != null) {
                        bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
                        bufferedWriter.write(params);
                        bufferedWriter.flush();
                    }
                }
                
                int totalSize = 0;
                
                long startProgress = System.currentTimeMillis();
                
                inputStream = mConnection.getInputStream();
                
                // When external storage is mounted, strFileName is used as a full path. Otherwise
                // it goes to the app's private files directory through openFileOutput, which takes
                // a bare file name.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    output      = new FileOutputStream(strFileName);
                } else {
                    output      = MainActivity.getApp().openFileOutput(strFileName, Context.MODE_WORLD_READABLE);
                }
                
                // The read buffer is a twentieth of the announced length, with a minimum of 1024
                // bytes. For example, 100000 bytes gives a 5000-byte buffer, and 10000 bytes gives
                // 500, which is raised to 1024.
                int contentLength = mConnection.getContentLength();
                int bufferLen = contentLength / 20;
                if (bufferLen < 1024)   bufferLen = 1024;
                
                byte[] buff = new byte[bufferLen];
                
                Message m   = null;
                
                int reportedSize = 0;
                
                // The loop ends when read returns -1 at the end of the stream, or 0.
                while ((fileSize = inputStream.read(buff, 0, buff.length)) > 0) {
                    output.write(buff, 0, fileSize);
                    
                    totalSize   += fileSize;
                    
                    long endProgress = System.currentTimeMillis();
                    
                    // Because && binds tighter than ||, a report is sent either when the whole
                    // announced length has arrived, or when more than MIN_PROGRESS_STEP bytes and
                    // more than MIN_PROGRESS_TIME ms have both passed since the last report.
                    if (handler != null && (totalSize == contentLength || ((totalSize - reportedSize) > Constant.Global.MIN_PROGRESS_STEP) && (endProgress - startProgress) > Constant.Global.MIN_PROGRESS_TIME)) {
                        m = handler.obtainMessage();
                        // For example, 25000 of 100000 bytes gives arg1 = 25.
                        m.arg1  = totalSize * 100 / contentLength;
                        m.what  = 1;
                        handler.sendMessage(m);
                        
                        startProgress   = endProgress;
                        reportedSize    = totalSize;
                    }
                }
                
                try {
                    if (bufferedWriter != null) 
                    	bufferedWriter.close();
                    if (inputStream != null) 
                    	inputStream.close();
                    if (output != null) 
                    	output.close();
                } catch (Exception e) {
                    if (handler != null) {
                        m.what = 0;
                        m.sendToTarget();
                    }
				}
                finally
                {
                	if (bufferedWriter != null) 
                    	bufferedWriter.close();
                    if (inputStream != null) 
                    	inputStream.close();
                    if (output != null) 
                    	output.close();
                }
            }
        } catch (Exception e) {
            // Any exception from writing, reading or file creation ends up here as what=0 with
            // arg1=-1.
            if (handler != null) {
                Message m = handler.obtainMessage();
                m.what = 0;
                m.arg1 = -1;
                m.sendToTarget();
            }
        }
    }
    
    /**
     * Adds the same authority and uid suffix as requestServerEx, then sends through requestGzip. A
     * prior connectGzip is expected so the reply is compressed.
     */
    public String requestServerGzip(String strParam) {
        StringBuilder param = new StringBuilder(strParam);

        param.append("&authority=lbs&uid=");
        param.append(ClientInfoUtil.getInstance().getDeviceIdEx());
        return requestGzip(param.toString());
    }
        
    /**
     * Writes params, then reads the whole reply through GZIPInputStream into memory. Any
     * exception, including a reply that is not gzip data, leaves the result null.
     */
    public String requestGzip(String params) {
        String          response        = null;
        BufferedWriter  bufferedWriter  = null;
        InputStream     inputStream     = null;
        GZIPInputStream in              = null;
        ByteArrayOutputStream   output  = null;

        try {
            if (mConnection != null) {
                // The body stream is requested whatever the method; connectGzip enables output for
                // this.
                OutputStream outputStream = mConnection.getOutputStream();
                if (params != null) {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
                    bufferedWriter.write(params);
                    bufferedWriter.flush();
                }
                
                inputStream = mConnection.getInputStream();
                in          = new GZIPInputStream(new BufferedInputStream(inputStream));
                output      = new ByteArrayOutputStream();

                int     count   = 0;
                byte[]  buff    = new byte[1024];
                
                // Copies the decompressed bytes in 1024-byte chunks until end of stream.
                while ((count = in.read(buff)) != -1) {
                    output.write(buff, 0, count);
                }

                byte[] data = output.toByteArray();
                // The bytes are decoded with the platform default charset.
                response    = new String(data);

                try {
                    if (bufferedWriter != null) 
                    	bufferedWriter.close();
                    if (inputStream != null) 
                    	inputStream.close();
                    if (in != null) 
                    	in.close();
                    if (output != null) 
                    	output.close();
                } catch (Exception e) {
                }
                finally
                {
                	 if (bufferedWriter != null) 
                     	bufferedWriter.close();
                     if (inputStream != null) 
                     	inputStream.close();
                     if (in != null) 
                     	in.close();
                     if (output != null) 
                     	output.close();
                }
            }
        } catch (Exception e) {
        }
        
        return response;
    }
    
    
    /**
     * Writes params, then copies the raw reply to the file path strFileName in 1024-byte chunks.
     * It returns true only after the copy and closes finish, and false when there is no connection
     * or anything throws.
     */
    public boolean storeData(String params, String strFileName) {
        int             fileSize        = 0;
        BufferedWriter  bufferedWriter  = null;
        InputStream     inputStream     = null;
        FileOutputStream output = null;
        
        try {
            if (mConnection != null) {
                OutputStream outputStream = mConnection.getOutputStream();
                if (params != null) {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
                    bufferedWriter.write(params);
                    bufferedWriter.flush();
                }
                
                inputStream = mConnection.getInputStream();
                output      = new FileOutputStream(strFileName);

                byte[] buff = new byte[1024];
                while ((fileSize = inputStream.read(buff, 0, buff.length)) > 0) {
                    output.write(buff, 0, fileSize);
                }
  
                try {
                    if (bufferedWriter != null) 
                    	bufferedWriter.close();
                    if (inputStream != null) 
                    	inputStream.close();
                    if (output != null) 
                    	output.close();
                } catch (Exception e) {
				}
                finally
                {
                	 if (bufferedWriter != null) 
                     	bufferedWriter.close();
                     if (inputStream != null) 
                     	inputStream.close();
                     if (output != null) 
                     	output.close();
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Reads at most one 1 MiB buffer of the reply, writes a gzip copy of those bytes to a fixed
     * file, and decodes them with mEncode. For example, a 300-byte reply read as 200 and then 100
     * bytes gives count = 300.
     */
    public String requestServerByte(String params) {

		BufferedWriter  bufferedWriter  = null;
		InputStream     inputStream     = null;
		String          response        = null;
		
		try {
		    if (mConnection != null) {
		        OutputStream outputStream = mConnection.getOutputStream();
		        if (params != null){
		            bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
		            bufferedWriter.write(params);
		            bufferedWriter.flush();
		        }
		        
		        inputStream = mConnection.getInputStream();  
		        int	 count	 = 0;
		        int	 read	 = 0;
		        byte[]  buff    = new byte[1024 * 1024];     
		        // The loop stops when the buffer is full or read returns 0 or -1, so bytes past
		        // the first 1048576 are left unread.
		        while (count < buff.length && (read = inputStream.read(buff, count, buff.length - count)) > 0) {
		            count += read;
		        }
		        
		        try {
		            // Failure to write this copy is ignored and does not affect the returned
		            // string.
		            String logRspMessage = "/sdcard/lbsa/instantcepoi";
		            GZIPOutputStream gZipStream = new GZIPOutputStream(new FileOutputStream(logRspMessage));
		            try {
		                gZipStream.write(buff, 0, count);
		                gZipStream.flush();
		            } finally {
		                gZipStream.close();
		            }
		        } catch (Exception e) {
		        }
		        
		        // Setting the field here makes later requestServer calls on this instance decode
		        // as UTF-8 as well.
		        if (TextUtils.isEmpty(mEncode)) {
		            mEncode = "UTF-8";
		        }
		        
		        response    = new String(buff, 0, count, mEncode);
		        
		        try {
                    if (bufferedWriter != null) 
                    	bufferedWriter.close();
                } 
		        catch (Exception e) {
                }
		        finally
		        {
		        	if (bufferedWriter != null) 
                    	bufferedWriter.close();
		        	if (inputStream != null) 
                    	inputStream.close();
		        }
		     }
		   
		} catch (Exception e) {
		}
		
		return response;

	}
	
    /**
     * Writes params as the body and returns the reply as one string, or null if there is no
     * connection or anything throws.
     */
    public String requestServer(String params) {
        String          response        = null;
        BufferedWriter  bufferedWriter  = null;
        InputStream     inputStream     = null;
        
        try {
            if (mConnection != null) {
                OutputStream outputStream = mConnection.getOutputStream();
                if (params != null){
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
                    bufferedWriter.write(params);
                    bufferedWriter.flush();
                }
                
                inputStream = mConnection.getInputStream();
                
                BufferedReader red = null;
                
                // The charset is mEncode when it is set, and the platform default otherwise.
                if (mEncode != null) {
                    red = new BufferedReader(new InputStreamReader(inputStream, mEncode));
                } else {
                    red = new BufferedReader(new InputStreamReader(inputStream));
                }
                
                StringBuffer readStringBuffer = new StringBuffer();

                String temp;
                
                // readLine strips line terminators, so a reply "a\nb" comes back as "ab".
                while ((temp = red.readLine()) != null) {
                    readStringBuffer.append(temp);
                }
                
                response    = readStringBuffer.toString();
                
                try {
                    if (bufferedWriter != null) 
                    	bufferedWriter.close();
                    if (red != null) 
                    	red.close();
                } catch (Exception e) {
				}
                finally
                {
                	if (bufferedWriter != null) 
                    	bufferedWriter.close();
                    if (red != null) 
                    	red.close();
                }
                
                
            }
        } catch (Exception e) {
        }
        
        return response;
    }
    
    /**
     * Disconnects and ignores any exception. mConnection keeps its reference afterwards, so
     * getConnection still returns the closed connection.
     */
    public void closeConnection() {
        try {
            if (mConnection != null) {
                mConnection.disconnect();
            }
        } catch (Exception e) {
        }
    }    
    
    /**
     * Builds the package name, a dot, the current time in milliseconds and a semicolon. For
     * example, at 12345 ms it gives "com.autonavi.tvapp.12345;".
     */
    private String getCookie() {
        String cookie = Constant.Global.PACKAGE + "." + System.currentTimeMillis() + ";";
        
        return cookie;
    }
}
