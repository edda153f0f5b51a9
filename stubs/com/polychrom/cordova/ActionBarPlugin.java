/*
 * Stand-in for the third-party Cordova ActionBar plug-in, which no registry serves. It holds only
 * what this project uses: tabView, the view that PopupMenuPlugin anchors its popup at. Loaded at
 * start (onload in config.xml), it points tabView at Cordova's web view.
 */
package com.polychrom.cordova;

import android.view.View;

import org.apache.cordova.CordovaPlugin;

public class ActionBarPlugin extends CordovaPlugin {

    public static View tabView;

    @Override
    protected void pluginInitialize() {
        tabView = webView.getView();
    }
}
