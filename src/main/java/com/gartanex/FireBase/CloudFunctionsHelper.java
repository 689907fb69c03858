/*
 * Calls Firebase callable functions and converts their results to a requested type; a
 * fire-and-forget variant only logs the outcome. For the verifySubscriptions and verifyPurchase
 * functions, a map result is also posted to the main thread and logged there.
 */
package com.gartanex.FireBase;

import android.os.Handler;
import android.os.Looper;

import com.gartanex.Utils.JKLogger;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;

import java.util.Map;

public class CloudFunctionsHelper {
    /**
     * 调用 Firebase Function
     * @param functionName  Function 名称
     * @param params        请求参数
     * @param resultType    返回类型 Class，例如 Boolean.class / Map.class
     */
    public static <T> Task<T> callFunction(String functionName, Map<String, Object> params, Class<T> resultType) {
        // A failed call is rethrown inside continueWith, so the returned Task fails with the
        // original exception, or with a generic one when there is none. The result is returned
        // only when it is an instance of resultType; for example, a Map returned for Boolean.class
        // yields null rather than an error.
        return FirebaseFunctions.getInstance()
                .getHttpsCallable(functionName)
                .call(params)
                .continueWith(task -> {
                    if (!task.isSuccessful()) {
                        throw task.getException() != null ? task.getException() : new Exception("Unknown error");
                    }
                    Object dataObj = null;
                    if (task.getResult() !=null) {
                        dataObj = task.getResult().getData();
                    }
                    if (functionName.equals("verifySubscriptions") || functionName.equals("verifyPurchase")) {
                        if (dataObj instanceof Map) {
                            Map<String, Object> data = (Map<String, Object>) dataObj;
                            // Posting to the main looper runs the handler on the main thread
                            // instead of the continuation's thread.
                            new Handler(Looper.getMainLooper()).post(() -> OnCallVerifyPurchase(data));
                        } else {
                            JKLogger.Log("CloudFunctions: Unexpected result type: " + dataObj);
                        }
                    }
                    if (resultType.isInstance(dataObj)) {
                        return resultType.cast(dataObj);
                    }
                    return null;
                });
    }
    /**
     * 便捷调用，不关心返回 Task，只打印结果
     */
    public static <T> void call(String functionName, Map<String, Object> params, Class<T> resultType) {
        // Discards the Task and only logs the outcome. A FirebaseFunctionsException logs its code
        // and details; any other exception logs its message.
        callFunction(functionName, params, resultType)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        JKLogger.Log("CloudFunctions Successful " + task.getResult());
                    } else {
                        Exception e = task.getException();
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            FirebaseFunctionsException.Code code = ffe.getCode();
                            Object details = ffe.getDetails();
                            JKLogger.LogError("CloudFunctions Error: " + code + ", details: " + details);
                        } else {
                            JKLogger.LogError("CloudFunctions Unknown Error: " + e.getMessage());
                        }
                    }
                });
    }
    /**
     * Receives the verification map on the main thread and only logs it.
     */
    private static void OnCallVerifyPurchase(Map<String, Object> data) {
        JKLogger.Log("OnCallVerifyPurchase: " + data);
    }

}
