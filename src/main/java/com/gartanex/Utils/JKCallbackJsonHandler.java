/*
 * Receives a JSON string result together with a success flag.
 */
package com.gartanex.Utils;

public interface JKCallbackJsonHandler {
    public void onHandleResult(String result, boolean isSuccess);
}
