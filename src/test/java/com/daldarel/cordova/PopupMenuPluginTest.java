/*
 * Drives the PopupMenu plug-in end to end under Robolectric, through the same native bridge that
 * page JavaScript uses. Before each test, MainActivity is launched and Cordova's bridge handshake
 * is completed, so exec can call plug-in actions with the right bridge secret. "set" stores a JSON
 * menu definition, and "show" opens it as a PopupMenu that the tests inspect through Robolectric's
 * shadow. Choosing an item through the shadow's click listener opens submenus, goes back, or calls
 * JavaScript in the page, which the tests read back as the last evaluated script.
 */
package com.daldarel.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.daldarel.dashboardsg9.MainActivity;

import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Drives the plug-in the way page JavaScript does, through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PopupMenuPluginTest {

    /**
     * A one-argument array holding a two-entry top menu. "Stages" has child items, so choosing it
     * opens a submenu. The type values come back to the page in its callbacks: Two (type 2) gives
     * popup_callback(12,2,…) and Logout (type 1) gives popup_callback(20,1,…).
     */
    private static final String MENU = "[[{\"id\":10,\"text\":\"Stages\",\"items\":["
            + "{\"id\":11,\"text\":\"One\"},{\"id\":12,\"text\":\"Two\",\"type\":2}]},"
            + "{\"id\":20,\"text\":\"Logout\",\"type\":1}]]";

    private WebView webView;
    private ExposedJsApi bridge;
    private int secret;

    @Before
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        // The gap_init prompt is answered with the bridge secret as the prompt's string result.
        // Every later exec must pass that secret.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView,
                "file:///android_asset/www/index.html", "", "gap_init:3", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    private String exec(String action, String args) throws Exception {
        // "PopupMenu1" is the callback id, and the returned string echoes it after the status
        // code, as in "S01 PopupMenu1".
        return bridge.exec(secret, "PopupMenu", action, "PopupMenu1", args);
    }

    private static String titles(PopupMenu popup) {
        Menu menu = popup.getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            titles.append(i == 0 ? "" : "|").append(menu.getItem(i).getTitle());
        return titles.toString();
    }

    private static void choose(PopupMenu popup, int index) {
        // This calls the listener directly instead of clicking. The index counts from 0, and in a
        // submenu that count includes the back entry.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
    }

    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void setAndShowListTheTopLevel() throws Exception {
        String set = exec("set", MENU);
        assertTrue(set, set.contains("S01 PopupMenu1"));
        String show = exec("show", "[0]");
        assertTrue(show, show.contains("S01 PopupMenu1"));
        assertEquals("Stages|Logout", titles(ShadowPopupMenu.getLatestPopupMenu()));
    }

    @Test
    public void choosingItemsOpensSubmenusGoesBackAndCallsThePage() throws Exception {
        exec("set", MENU);
        exec("show", "[0]");
        choose(ShadowPopupMenu.getLatestPopupMenu(), 0);
        PopupMenu submenu = ShadowPopupMenu.getLatestPopupMenu();
        // The back entry comes first in the submenu, so Two sits at index 2.
        assertEquals("\u2190 back|One|Two", titles(submenu));

        choose(submenu, 2);
        assertTrue(lastJs(), lastJs().contains("cordova.plugins.PopupMenu.popup_callback(12,2,0,1);"));

        // Index 0 is the back entry, which opens the top level again as a new popup.
        choose(submenu, 0);
        PopupMenu top = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Stages|Logout", titles(top));
        choose(top, 1);
        assertTrue(lastJs(), lastJs().contains("cordova.plugins.PopupMenu.popup_callback(20,1,1,-1);"));
    }

    @Test
    public void nullDefinitionAndUnknownActionsAreRefused() throws Exception {
        // A show with no menu set yet fails with the same null-definition error as a set given
        // [null].
        String unset = exec("show", "[0]");
        assertTrue(unset, unset.contains("F09 PopupMenu1 sPopup menu definition cannot be null"));
        String refused = exec("set", "[null]");
        assertTrue(refused, refused.contains("F09 PopupMenu1 sPopup menu definition cannot be null"));
        String unknown = exec("coolMethod", "[\"hi\"]");
        assertTrue(unknown, unknown.contains("F07 PopupMenu1 sInvalid action"));
    }
}
