/*
 * Keeps a SwipeRefreshLayout's spinner in step with a WebView's page loads and routes the links
 * the page opens. shouldOverrideUrlLoading tests each URL against a fixed series of patterns, and
 * the first match wins. The branches cover dialing, gallery screens, a share dialog, external apps
 * and browser, mail and maps. Any URL that matches none of them loads back into the same WebView.
 * Every branch returns true, and intents start from the static activity references on
 * MainActivityNew.
 */
package app.gallery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import caldavex.maalenet.ArticleGallery;
import caldavex.maalenet.GalleryActivity;
import caldavex.maalenet.MainActivityNew;

public final class RefreshWebViewClient extends WebViewClient {

    public final SwipeRefreshLayout mSwipeRefreshLayout;

    public RefreshWebViewClient(SwipeRefreshLayout swipeRefreshLayout) {
        this.mSwipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Turned on at each page start and off at each finish, so a pull to refresh and a tapped
        // link drive the same spinner.
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {

        Intent intent;

        // Order matters: a URL matching several tests, such as both galleries-app and blank=1,
        // takes only the first branch.
        if (url.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                MainActivityNew.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        } else if (url.contains("galleries-app")) {
            intent = new Intent(MainActivityNew.instance, GalleryActivity.class);
            MainActivityNew.instance.startActivity(intent);
            return true;
        } else if (url.startsWith("https://www.news-portal.example/") && url.contains("imageviewer")) {

            Uri uri = Uri.parse(url);
            int curImage;
            // num gives the starting image index. When num is absent, parseInt receives null and
            // throws, so the index also falls back to 0. pics is passed to ArticleGallery as a raw
            // string.
            try {
                curImage = Integer.parseInt(uri.getQueryParameter("num"));
            } catch (NumberFormatException e) {
                curImage = 0;
            }
            String objectsArray = uri.getQueryParameter("pics");

            intent = new Intent(MainActivityNew.mainActivity, ArticleGallery.class);
            intent.putExtra("objectsArray", objectsArray);
            intent.putExtra("curImage", curImage);

            MainActivityNew.mainActivity.startActivity(intent);

            return true;

        } else if (url.contains("facebookshare=1")) {

            // Strips the flag and opens the share dialog for what remains, so a?facebookshare=1
            // becomes a?. Any exception from the dialog is swallowed.
            String newUrl = url.replace("facebookshare=1", "");
            try {
                MainActivityNew.showShareDialog(newUrl);
                return true;
            } catch (Exception e) {
                return true;
            }
        } else if (url.startsWith("whatsapp://")) {

            try {

                // Handed to whichever app registers this scheme; if none does, a short toast is
                // shown.
                Intent whatsappIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                MainActivityNew.instance.startActivity(whatsappIntent);

            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivityNew.instance, "WhatsApp לא מותקנת אפליקציית על המכשיר", Toast.LENGTH_SHORT).show();
            }

            return true;
        } else if (url.contains("blank=1")) {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(uri);
            try {
                MainActivityNew.instance.startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        } else if (url.contains("?blank=")) {

            Uri uri = Uri.parse(url);
            // The blank parameter holds the target, and getQueryParameter decodes it, so %3A
            // becomes a colon. A missing or empty value drops the click.
            String newUrl = uri.getQueryParameter("blank");
            if (newUrl == null || newUrl.isEmpty()) {
                return true;
            }

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(newUrl));
            try {
                MainActivityNew.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        } else if (url.contains("waze://")) { // support for Waze

            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                MainActivityNew.instance.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException anfe) {

                // No app handles the scheme, so the market details page for that package opens
                // instead.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                try {
                    MainActivityNew.instance.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        } else if (url.startsWith("blank:")) {
            // Split in three at most, so the target keeps its own colons (a port, a path).
            String[] parts = url.split(":", 3);
            if (parts.length < 3) {
                return true;
            }
            intent = new Intent(Intent.ACTION_VIEW);
            // For example, blank:geo:1,2 splits into blank, geo and 1,2 and opens geo:1,2. Fewer
            // than three parts means no target, so the click is dropped above.
            intent.setData(Uri.parse(parts[1] + ":" + parts[2]));
            try {
                MainActivityNew.instance.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        } else if (url.startsWith("mailto:")) {
            // SENDTO with a mailto URI is offered only to apps that handle mailto links.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try {
                MainActivityNew.instance.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        } else if (url.startsWith("geo:")) {

            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));

            try {
                MainActivityNew.instance.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
        else
        {
            // Everything unmatched stays inside this WebView.
            view.loadUrl(url);
            return true;
        }
    }
}
