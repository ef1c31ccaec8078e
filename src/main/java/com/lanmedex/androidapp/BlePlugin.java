package com.lanmedex.androidapp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * The page's commands (BlePlugin in config.xml) go to the activity's JS to Java Bridge, on the
 * thread Cordova calls this on: DiscoverCharacteristics and NotifyValue wait there for answers
 * that the UI thread delivers.
 */
public class BlePlugin extends CordovaPlugin {

    /**
     * Always returns true, so Cordova never reports an invalid action. Unknown commands are left
     * to JSInterface.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        ((Lanmedex) cordova.getActivity()).JSInterface(action, args);
        return true;
    }
}
