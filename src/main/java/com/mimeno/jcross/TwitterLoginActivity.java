/*
 * Shows an authorization page passed by URL in the intent. An empty or missing URL finishes the
 * activity at once. Otherwise progress indicators are turned on, and the URL loads in a
 * full-screen WebView whose page events go to AuthWebViewClient.
 */
package com.mimeno.jcross;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

public class TwitterLoginActivity extends ThemedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // The URL is read from this exact extra key, which the caller must use.
        String url = intent.getStringExtra("com.mimeno.jcrosstwitter_auth_url");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        
        showProgressIndicator(true);
        showIndeterminateProgress(true);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.b();
        
        WebView view = new WebView(this);
        // MATCH_PARENT in both directions makes the page fill the activity.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        view.setWebViewClient(new AuthWebViewClient(this));
        view.loadUrl(url);
        
        setContentView(view);
    }
}
