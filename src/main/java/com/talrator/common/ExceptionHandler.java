/*
 * Logs the caller's class and method and the exception message under MySDK_Common. The stack trace
 * is printed only when asked for.
 */
package com.talrator.common;

public class ExceptionHandler {

    public static void HandleException(String className, String method, Exception e, boolean printStackTrace) {
        Log.e("MySDK_Common", className + "." + method + ": " + e.getMessage());
        if (printStackTrace) {
            e.printStackTrace();
        }
    }
}
