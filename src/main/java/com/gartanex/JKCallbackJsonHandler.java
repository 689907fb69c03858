/*
 * Receives a JSON string result and a flag asking for main-thread handling.
 */
package com.gartanex;

public interface JKCallbackJsonHandler {
    void onHandleResult(String json, boolean forceMainThread);
}
