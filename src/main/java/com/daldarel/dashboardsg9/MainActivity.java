package com.daldarel.dashboardsg9;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity {

    /**
     * Kept so the web view client can show toasts through the same object scripts reach as
     * WebViewHelper.
     */
    private WebViewHelper webViewHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
                   // WebView.setWebContentsDebuggingEnabled exists only from API 19. Remote debugging
                   // is on for debuggable builds only.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
       	       WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // A window feature has to be requested before super.onCreate adds content; the action bar
        // is hidden again once loading starts.
        boolean resp = requestWindowFeature(Window.FEATURE_ACTION_BAR);
        Log.e(TAG, "Valor del request " + resp);
        
        super.onCreate(savedInstanceState);

        super.init();
        
        WebView appWebView = (WebView) appView.getEngine().getView();
        
        webViewHelper = new WebViewHelper(appWebView);
        appWebView.addJavascriptInterface(webViewHelper, "WebViewHelper");

        WebSettings webSettings = appWebView.getSettings();

        //para que muestre el contenido en pantallas grandes
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        // Wide viewport, overview mode and initial scale 0 let the page lay out at its own width
        // and open fully zoomed out.
        webSettings.setUseWideViewPort(true);
        
        webSettings.setLoadWithOverviewMode(true);
        appWebView.setInitialScale(0);
        appWebView.setVerticalScrollBarEnabled(true);
        appWebView.setHorizontalScrollBarEnabled(true);
        //Configuraciones para access files
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        // Online, the cache follows normal HTTP rules; offline, cached copies are used even when
        // expired, and the network only for what is missing.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (isNetworkAvailable()){
        	webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }else{
        	webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
        
        getActionBar().hide();
        // Installed after init, so it replaces the client Cordova set up; Cordova's handling is
        // kept through the super calls.
        appWebView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                System.out.println("@Dev| onPageStarted | url: " + url); 
               //Si la url que se consulta, contiene 'app://' significa que se debe de redirigir a una pagina interna de la apps 
                if (url.contains("app://")){
                	webViewHelper.toast("onPageStarted");
                }else{
                	 super.onPageStarted(view, url, favicon);
                }
                String js= "javascript:if(JV_onPageStarted)JV_onPageStarted("+jsStringLiteral(url)+");";
                view.loadUrl(js);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            	System.out.println("@Dev| onPageFinished | url: " + url); 
                super.onPageFinished(view, url);
                WebSettings webSettings = view.getSettings();
                // Viewport settings are reapplied after each load so every page opens fully zoomed
                // out.
                webSettings.setUseWideViewPort(true);    
                webSettings.setLoadWithOverviewMode(true);
                view.setInitialScale(0);

                String js= "javascript:if(JV_onPageFinished)JV_onPageFinished("+jsStringLiteral(url)+");";
                view.loadUrl(js);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	System.out.println("@Dev| onReceivedError | Description: " + description);
            	super.onReceivedError(view, errorCode, description, failingUrl);
            	String js= "javascript:if(JV_onReceivedError)JV_onReceivedError("+errorCode+","+jsStringLiteral(description)+","+jsStringLiteral(failingUrl)+");";
                view.loadUrl(js);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Starts true, so each handled case below cancels the WebView's own navigation;
            	// only the final case lets Cordova decide.
            	boolean doOverride = true;
            	if(url.contains("app://")){
            		System.out.println("@Dev| Contengo app:// en url: " + url);
            		url = url.replace("app://", "");
                	//Redireccion hacia OC_SummonAWStage	
                	String js = "";
                	if(url.contains("summonAWstage")){
                		url = url.replace("summonAWstage?", "");
                		js = "javascript:OC_summonAWstage("+jsStringLiteral(url)+")";
                	}
                	//Redireccion hacia OC_SummonAWeas
                	else if(url.contains("summonAWeas")){
                		url = url.replace("summonAWeas?", "");
                		js = "javascript:OC_summonAWeas("+jsStringLiteral(url)+")";
                	}
                	System.out.println("@Dev| Nueva url: " + url);
                view.loadUrl(js);
                doOverride = true;
                }
            	else if(url.indexOf("/main.php?LoginError=4")!=-1 || url.indexOf("reload_mobile.html")!=-1 || url.indexOf("/images/kpi_dash_expired")!=-1)
                {
                     System.out.println("shouldOverrideUrlLoading | url: " + url);
                     System.out.println("shouldOverrideUrlLoading | Llamado a obtener una nueva sesion para el usuario");
                     String js="javascript:startServerSideSession()";
                     view.loadUrl(js);
                }
            	else if(url.contains("autorefreshstage")){
            		String js="javascript:doMenuAction('refresh')";
            		view.loadUrl(js);
            	}
            	else if(url.contains("logout")){
            		String js="javascript:doMenuAction('logout')";
            		view.loadUrl(js);
            	}
                else
                {
                	System.out.println("@Dev| shouldOverrideUrlLoading | url: " + url);
                	// Cordova's client decides: URLs outside its navigation allow-list are refused.
                	doOverride = super.shouldOverrideUrlLoading(view, url);
                }
                return doOverride;
            }
            
            @Override
            public void onLoadResource(WebView view, String url) {
                System.out.println("@Dev| onLoadResource | url: " + url);
                if(url.indexOf("/main.php?LoginError=4")!=-1 || url.indexOf("reload_mobile.html")!=-1 || url.indexOf("/images/kpi_dash_expired")!=-1)
                {
                     String js="javascript:startServerSideSession()";
                     view.loadUrl(js);
                }
            }
        });
    }

    private static String jsStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

   	/**
   	 * True whenever an active network is reported, without checking whether it is connected.
   	 */
   	private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    public class WebViewHelper {

        private WebView webView;

        public WebViewHelper(WebView webViewParam) {
            super();
            webView = webViewParam;
        }

        @JavascriptInterface
        public String getScreenSizes() {
            int statusBarHeight = 0;
            // The status bar height comes from the platform dimension resource and stays 0 if that
            // resource isn't found.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            Point devSize = new Point();
            Display display = getWindowManager().getDefaultDisplay();
            
            display.getSize(devSize);   

            // Returns JSON text in pixels, such as {"devWidth": 1080, "devHeight": 1920,
            // "statBarHeight": 63, "viewWidth": 1080, "viewHeight": 1794}; the view size reads 0
            // before layout.
            return String.format(Locale.US, "{\"devWidth\": %d, \"devHeight\": %d, \"statBarHeight\": %d, \"viewWidth\": %d, \"viewHeight\": %d}", 
                    devSize.x, devSize.y, statusBarHeight, webView.getWidth(), webView.getHeight());
        }

        @JavascriptInterface
        public void zoomOut() {
            // Posted to the view's thread because WebView methods must run on the UI thread, and
            // bridge calls arrive on another one.
            webView.post(new Runnable() {
                public void run() {
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setUseWideViewPort(true);    
                    webSettings.setLoadWithOverviewMode(true);
                    webView.setInitialScale(0);
                    webView.scrollTo(0, 0);
                    while(webView.zoomOut()) {};
                    webView.scrollTo(0, 0);
                }
            });

        }

        @JavascriptInterface
        public void toast(String msg) {
            // Called both from page scripts and from onPageStarted.
            Toast.makeText(webView.getContext(), msg, Toast.LENGTH_SHORT).show();

        }
    }
}
