package net.syribex.android.skydog;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a web page in a WebView.
 */
public class WebPageActivity extends Activity {

	public WebView webView;
	
    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.webpage);
        
        this.webView = (WebView) findViewById(R.id.webview);
        
        // Enable JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        
        // Disable new window command.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);
        
        // Load the URL passed in the intent, or the default page.
        Bundle bundle = getIntent().getExtras();
        // The default page is used when there are no extras or when the "URL" extra is missing.
        String url = getString(R.string.default_url);
        if (bundle != null) {
        	String extraUrl = bundle.getString("URL");
        	if (extraUrl != null) {
        		webView.loadUrl(extraUrl); 
        		// Returning here keeps the default page from replacing the requested one.
        		return;
        	}
		}
		webView.loadUrl(url);
    }
}
