package org.zalnono.avsv4.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import org.zalnono.avsv4.AVSV4App;
import org.zalnono.avsv4.R;

/**
 * Shows the web link that the backend gave at start, keeping the pages it links to in the app.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AVSV4App.getWebLink());
    }
}
