/*
 * Shows a help page in a WebView: the terms of service when the launching intent's "urlid" is 1 or
 * absent, and the how-to-play page for any other value. The stored "affid" preference is appended
 * to the page address as a query value. A "Loading" dialog is shown while a worker thread posts
 * the WebView setup to the UI thread, waits a fixed 1.2 seconds, then dismisses it whether or not
 * the page has finished loading.
 */
package com.braridex.bingo;

import com.braridex.B16.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class SettingsWebView extends Activity
{
    WebView browser;
    int urlid;
    Context mContext;
    private ProgressDialog activitySpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingswebview);
                
        mContext = this;
        // A missing extra falls back to 1, the terms page.
        urlid = getIntent().getIntExtra("urlid", 1);
        browser = (WebView) findViewById(R.id.settingswebview_wv);

        activitySpinner = ProgressDialog.show(mContext, null, "Loading", true, false);
        
        Thread thread = new Thread()
        {
            @Override
            public void run() 
            {
                try
                {
                    // A WebView may only be set up and loaded on the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            browser.getSettings().setJavaScriptEnabled(true);
                            browser.setWebViewClient(new WebViewClient() {
                                      @Override
                                      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                          // Each load error is shown as a short toast carrying the
                                          // WebView's error description.
                                          Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();
                                      }
                                    });
                    
                            SharedPreferences prefs = getBaseContext().getSharedPreferences("bingoPrefs", MODE_PRIVATE);
                            String affid = prefs.getString("affid", null);
                    
                            String url = "";
                    
                            if(urlid == 1)
                            {
                                url = "http://bingo.example/app/text/termsofservice.php";
                            }
                            else
                            {
                                url = "http://bingo.example/app/text/howtoplay.php";
                            }
                    
                            // The query always carries osid=2; when no "affid" is stored, string
                            // concatenation appends the text "null", so the address ends in
                            // "&afid=null".
                            browser.loadUrl(url + "?osid=2&afid=" + affid);
                        }
                    });
                    
                    //QUIT THE HUD
                    Thread.sleep(1200);
                }
                catch (Exception e)
                {
                    // An interrupted sleep lands here; the finally block below still dismisses the
                    // dialog.
                    return;
                }
                finally
                {
                    activitySpinner.dismiss();
                }
            }
        };
        thread.start();
    }
}
