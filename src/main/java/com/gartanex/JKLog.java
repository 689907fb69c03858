/*
 * Static logging helpers that write under LOG_TAG. Every public method returns without logging
 * when the message is null or empty. The class cannot be instantiated, and the static className,
 * methodName and lineNumber fields carry caller details from getMethodNames to createLog.
 */
package com.gartanex;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public class JKLog {
	public static boolean isOutLog = false;
	
	static String className;  
    static String methodName;  
    static int lineNumber;  
    
    public static final String LOG_TAG = "Unity_gartaNex";

	public static final String LOG_PERMISSIONS_TAG = "jkSdk.log";
	    
    /**
     * Throwing here also blocks creation through reflection, not just through ordinary calls.
     */
    private JKLog()  
    {  
        /** cannot be instantiated **/  
        throw new UnsupportedOperationException("cannot be instantiated");  
    }  
      
	    
    /**
     * For example, methodName "onCreate", className "Main.java", lineNumber 42 and log "hi" give
     * "onCreate(Main.java:42) -->> hi".
     */
    private static String createLog( String log )  
    {  
        StringBuffer buffer = new StringBuffer();  
        buffer.append(methodName);  
        buffer.append("(").append(className).append(":").append(lineNumber).append(")");
        buffer.append(" -->> "+log);  
        return buffer.toString();  
    }  
      
    /**
     * Reads element 1, so the array needs at least two frames. Which caller that frame is depends
     * on where the array was captured.
     */
    private static void getMethodNames(StackTraceElement[] sElements)  
    {  
        className = sElements[1].getFileName();  
        methodName = sElements[1].getMethodName();  
        lineNumber = sElements[1].getLineNumber();  
    }  
    
    
    public static void v(String msg)
    {
    	if(TextUtils.isEmpty(msg))
    		return;
    	
    	Log.v(LOG_TAG, msg);
    }
    
    public static void d(String msg)
    {
    	if(TextUtils.isEmpty(msg))
    		return;
    	
    	Log.d(LOG_TAG, msg);
    }
    
    public static void i(String msg)
    {
    	if(TextUtils.isEmpty(msg))
    		return;
    	
    	Log.i(LOG_TAG, msg);
    }
    
    public static void w(String msg, Exception e)
    {
    	if(TextUtils.isEmpty(msg))
    		return;
    	
    	Log.w(LOG_TAG, msg, e);
    }
    
    public static void e(String msg, Exception e)
    {
    	if(TextUtils.isEmpty(msg))
    		return;

		Log.e(LOG_TAG, msg, e);
    }
    
    public static void wtf(String msg)
    {
		if(TextUtils.isEmpty(msg))
			return;


		Log.wtf(LOG_TAG, msg);
    }
    
    public static void c(String msg)
    {
    	if(TextUtils.isEmpty(msg))
    		return;
    	
    	// Logs at error level when the device model is exactly "Nexus 5", and at debug level on
    	// every other model.
    	if(Build.MODEL.equals("Nexus 5"))
    	{
    		Log.e(LOG_TAG, msg);
    	}else {
    		Log.d(LOG_TAG, msg);
		}
    }

	public static void i_permission(String msg)
	{
		// Silent unless isOutLog has been set true; its default is false.
		if (!JKLog.isOutLog) {
			return;
		}

		if(TextUtils.isEmpty(msg))
			return;

		Log.i(LOG_TAG, msg);
    }
}
