/*
 * Passes results from Java to Unity. RegisterMessageHandler captures a Handler on the calling
 * thread, and sendCallback posts work to it that serializes an object to JSON with a lazily
 * created Gson and hands the string to a JKCallbackJsonHandler. fromJson and toJson share that
 * Gson.
 */
package com.gartanex;

import android.app.Activity;
import android.os.Handler;
import android.os.StrictMode;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public class JKUnityBridge {
	/* Handler to run something on UnityMainThread */
    private static Handler unityMainThreadHandler;
    public static Activity currentActivity;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called on a
     * thread that has one. Later calls keep the first handler and activity.
     */
    public static void RegisterMessageHandler() {
        if (unityMainThreadHandler == null) {
        	unityMainThreadHandler = new Handler();
            currentActivity = UnityPlayer.currentActivity;
        }

        // Installs a VM policy built with no detections, replacing any policy set earlier.
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);
    }
    
    private static Gson gson;
    
    private static void RunOnUnityThread(Runnable run) {
    	// Work is dropped when no handler is registered or the runnable is null.
    	if(unityMainThreadHandler == null || run == null)return;
        
    	try {
			// Posts only while the handler's thread is alive; any exception raised here is
			// discarded.
			if(unityMainThreadHandler.getLooper().getThread().isAlive())
			{
				unityMainThreadHandler.post(run);
			}
		} catch (Exception e) {
		}
    }
    
    public static void sendCallback(final JKCallbackJsonHandler callback, final Object src)
    {
    	sendCallback(callback, src, false);
    }

    public static void sendCallback(final JKCallbackJsonHandler callback, final Object src, final boolean forceMainThread)
    {
    	// Serialization happens inside the posted runnable, so src is converted when that thread
    	// runs it, not at call time.
    	RunOnUnityThread(new Runnable() {
			
			@Override
			public void run() {
                String json = GetGson().toJson(src);
                callback.onHandleResult(json, forceMainThread);
			}
    	});
    }

	public static <T> T fromJson(String str, Class<T> classT)
	{
		return GetGson().fromJson(str, classT);
	}

	public static String toJson(Object src)
	{
		return GetGson().toJson(src);
	}
    
    private static Gson GetGson()
    {
    	if(gson == null)
    		gson = new Gson();
    	
    	return gson;
    }
    
    @SuppressWarnings("unused")
	private static void PrintingStackTrace()
    {
    	StackTraceElement[] trace = Thread.currentThread().getStackTrace();
    	for(int i = 1; i < trace.length; i++)
    	{
    		StackTraceElement ele = trace[i];
		}
    }
}
