/*
 * Reloads the held WebView when a pull-to-refresh fires; paired with RefreshWebViewClient, the
 * spinner then stops when the page finishes.
 */
package app.gallery;

import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class RefreshWebViewListener implements SwipeRefreshLayout.OnRefreshListener {

    public final WebView webView;

    public RefreshWebViewListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onRefresh() {

        webView.reload();
    }
}
