/*
 * Cordova plugin that keeps a JSON popup menu definition sent from JavaScript and shows it as a
 * native Android PopupMenu. A "set" call stores the array and gives each top-level item, and each
 * item of a top-level "items" list, a running uId, indexing them in popupSparseArray. A "show"
 * call builds a PopupMenu from the stored array, using those uIds as menu item ids. The click
 * listener looks each definition back up and then opens a submenu, returns to the top level, or
 * calls cordova.plugins.PopupMenu.popup_callback in the page. "show" needs an earlier "set" and
 * API 11 or later.
 */
package com.daldarel.cordova;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.polychrom.cordova.ActionBarPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupMenuPlugin extends CordovaPlugin {

    /**
     * Running uId counter, reset to 0 by each "set" and pre-incremented, so the first uId handed
     * out is 1.
     */
    int nextUId = 0;
    /**
     * Top-level definition from the last "set"; buildPopupSparseArray writes dadIdx and uId into
     * its objects in place, and kidIdx plus a leading back entry into submenus.
     */
    JSONArray popupJsonArray = null;
    /**
     * Maps each uId to its item definition, so a clicked menu item, whose id is that uId, can be
     * resolved.
     */
    SparseArray<JSONObject> popupSparseArray = new SparseArray<JSONObject>();
    
    /**
     * Only called behind a HONEYCOMB check, since Activity.invalidateOptionsMenu exists from API
     * 11.
     */
    private void invalidateOptionsMenu()
    {
        cordova.getActivity().invalidateOptionsMenu();
    }
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Stays false for a null first argument and for unknown actions, which Cordova then
        // reports as invalid actions; the null case also sends an error callback first.
        boolean ret = false;
        if( args.isNull(0) )
            callbackContext.error("Popup menu definition cannot be null");
        else if( action.equals("set") ) {
            // Counter and index are reset first, so uIds restart at 1 and entries from an earlier
            // definition can't answer clicks.
            nextUId = 0;
            popupSparseArray.clear();
            popupJsonArray = args.getJSONArray(0);
            boolean built = buildPopupSparseArray(popupJsonArray, -1);
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                invalidateOptionsMenu();
            if( built )
                callbackContext.success();
            else
                callbackContext.error("Invalid popup menu definition");
            ret = true;
        } else if( action.equals("show") ) {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
                callbackContext.error("Popup menus require API at least 11 level");
                ret = true;
            } else if( popupJsonArray == null ) {
                // Nothing to show before the first "set".
                callbackContext.error("Popup menu definition cannot be null");
                ret = true;
            } else {
                showPopup(popupJsonArray);
                callbackContext.success();
                ret = true;
            }
        }
        return ret;
    }

    //TODO: support for SparseArray<String> popupSparseArray ??? 
    private boolean buildPopupSparseArray(JSONArray jsonDefinition, int dadIdx)
    {
        // Numbers one menu level and indexes it; dadIdx is -1 for the top level, or the parent's
        // top-level index for a submenu. Returns false if any item isn't a JSON object, and the
        // recursive call's result is not checked.
        boolean ret = false;
        try {
            // A submenu's entries are copied one slot right, working from the end so nothing is
            // overwritten before it moves, and then a back entry with id -1 goes in slot 0: [x, y]
            // becomes [x, y, y], then [x, x, y], then [back, x, y].
            if( dadIdx > -1 ) {
                //back navigation for inner menu(s), this coded "dirty logic" is the consequence of using JSON for popups opti menu configuration...
                for( int i=jsonDefinition.length(); i>0; i-- )
                    jsonDefinition.put(i, jsonDefinition.getJSONObject(i-1));
                JSONObject itemDefinition = new JSONObject();
                itemDefinition.put("id", -1);           //TODO: whether reserve this id for backwrd navigation???
                itemDefinition.put("text", "\u2190 back");
                jsonDefinition.put(0, itemDefinition);
            }
            for( int i=0; i<jsonDefinition.length(); i++ ) {
                boolean kidWithItems = false;
                JSONObject itemDefinition = jsonDefinition.getJSONObject(i);
                //set/override parent index
                if( dadIdx < 0 ) {
                    // At the top level dadIdx is the item's own index, which the click listener
                    // uses to find its "items" list in popupJsonArray.
                    itemDefinition.put("dadIdx", i); //manage a dadIdx for hierarchical options menu(s)
                    // Only top-level items are expanded, so an "items" list inside a submenu item
                    // is never numbered.
                    kidWithItems = itemDefinition.has("items");
                } else {
                    itemDefinition.put("dadIdx", dadIdx);
                    itemDefinition.put("kidIdx", i);
                }
                // Parents are numbered before their children: for [A, B with items [x, y]] the
                // uIds are A=1, B=2, back=3, x=4, y=5.
                itemDefinition.put("uId", ++nextUId);   //manage a uId for options menu item(s)
                popupSparseArray.put(nextUId, itemDefinition);
                if( kidWithItems )
                    buildPopupSparseArray(itemDefinition.getJSONArray("items"), i);
            }
            ret=true;
        } catch( JSONException e ) { /*do nothing for the moment*/ }
        return ret;
    }
    
    /**
     * Builds a PopupMenu anchored to ActionBarPlugin.tabView from one level, either the top level
     * or a submenu, adding items in array order, so a submenu's back entry comes first.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void showPopup(JSONArray menuItems) {
        final PopupMenu popupToBeShown = new PopupMenu(webView.getContext(), ActionBarPlugin.tabView);
        PopupMenu.OnMenuItemClickListener handler = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                int dadIdx = -1;
                int kidIdx = -1;
                boolean kidWithItems = false;
                int actionId;
                int menuType = -1;
               // If a key the branches need is missing, the click is dropped.
               try {
                    JSONObject itemDefinition = popupSparseArray.get(id);
                    actionId = itemDefinition.getInt("id");
                    dadIdx = itemDefinition.getInt("dadIdx");
                    if( itemDefinition.has("type") )
                        menuType = itemDefinition.getInt("type");
                    if( itemDefinition.has("kidIdx") )
                        kidIdx = itemDefinition.getInt("kidIdx");
                    kidWithItems = itemDefinition.has("items");
                } catch (JSONException e) { return false; }
                try {
                // A top-level item with items opens its submenu, and a top-level leaf reports
                // kidIdx -1. A submenu child reports kidIdx minus one, so its first real child is
                // 0: clicking y in [back, x, y] has kidIdx 2 and reports 1. kidIdx 0 is the back
                // entry and reopens the top level.
                if( kidWithItems && kidIdx < 0 ) {
                    showPopup(popupJsonArray.getJSONObject(dadIdx).getJSONArray("items"));
                } else if (kidIdx < 0) {
                    webView.sendJavascript("cordova.plugins.PopupMenu.popup_callback(" + actionId + "," +
                        menuType + "," + dadIdx + "," + kidIdx + ");");
                } else if (kidIdx > 0) {
                    // the first kid is the "back" entry, so real kid indexes are shifted by one
                    webView.sendJavascript("cordova.plugins.PopupMenu.popup_callback(" + actionId + "," +
                        menuType + "," + dadIdx + "," + (kidIdx-1) + ");");
                }
                else {
                    showPopup(popupJsonArray);
                }
                } catch (JSONException e) { } //should never happen!?
                return false;
            }
        };
        popupToBeShown.setOnMenuItemClickListener(handler);
        Menu popupMenu = popupToBeShown.getMenu();
        for( int i=0; i<menuItems.length(); i++ ) {
            // optJSONObject skips entries that aren't objects instead of throwing.
            JSONObject menuItem = menuItems.optJSONObject(i);
            if( menuItem != null )
                appendToPopupMenu(popupMenu, menuItem);
        }
        // show() is posted to the UI thread because Cordova runs execute on another thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popupToBeShown.show();
            }
        });
    }
    
    /**
     * Uses the item's uId as menu id and "text" as title; an item lacking either is left out and a
     * line is logged to the page's console.
     */
    private void appendToPopupMenu(Menu menu, JSONObject menuItem) {
        try {
            int id = menuItem.getInt("uId");
            String title = menuItem.getString("text"); //WARNING: should remove key from treated menuItem? (setting "text = null"?)
            menu.add(Menu.NONE, id, Menu.NONE, title); //soporte de font-icons?
        } catch (JSONException e) {
            webView.sendJavascript("console.log('[PopupMenuPlugin.java] Invalid menu option');");
        }
    }
    
    //TODO: remove, basic sample
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
}
