/*
 * Runs the VK token sign-in in a WebView and ends with a result for the activity that started it.
 * The authorize page is loaded with the app id, the requested scopes and the redirect; each page
 * start is checked, and the first one on the redirect sets the result and finishes.
 */
package alex.app.mandv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * VK sign-in in a WebView (OAuth implicit flow). The page ends on the blank.html redirect, whose
 * fragment carries access_token and user_id, or error when the user refused.
 */
public class VKActivity extends AppCompatActivity {
    private static final String REDIRECT = "https://oauth.vk.com/blank.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (url.startsWith(REDIRECT)) {
                    // The fragment is turned into a query so getQueryParameter can read it:
                    // "#access_token=t&user_id=1" gives token "t" and user 1.
                    Uri answer = Uri.parse(REDIRECT + "?" + Uri.parse(url).getEncodedFragment());
                    String token = answer.getQueryParameter("access_token");
                    if (token != null) {
                        setResult(RESULT_OK, new Intent().putExtra("access_token", token)
                                .putExtra("user_id", Integer.parseInt(answer.getQueryParameter("user_id"))));
                    } else {
                        // An answer without access_token, such as an error, gives RESULT_CANCELED.
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                }
            }
        });
        // Uri.encode escapes the redirect's ":" and "/" so it stays one query value.
        webView.loadUrl("https://oauth.vk.com/authorize?client_id=" + getString(R.string.vk_app_id)
                + "&display=mobile&scope=audio,video,friends,groups,offline&response_type=token&v=5.44&redirect_uri=" + Uri.encode(REDIRECT));
    }
}
