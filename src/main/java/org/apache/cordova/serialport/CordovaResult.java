/*
 * Wraps a string in an OK plugin result with keep-callback set, so the same callback can receive
 * later results.
 */
package org.apache.cordova.serialport;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class CordovaResult {
    public static void sendResultMessage(CallbackContext mCallbackContext,  String resultStr) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, resultStr);
        pluginResult.setKeepCallback(true);
        mCallbackContext.sendPluginResult(pluginResult);
    }
}
