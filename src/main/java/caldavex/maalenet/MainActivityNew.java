/*
 * Main screen with a WebView inside a SwipeRefreshLayout: RefreshWebViewClient is given the layout
 * and RefreshWebViewListener the WebView. A button opens PictureActivity. Each load first checks
 * connectivity; without a network it starts InternetActivity for request code 1, and that answer
 * either retries the load or closes the screen. showShareDialog is static and reaches the screen
 * through the static instance field.
 */
package caldavex.maalenet;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.gallery.RefreshWebViewClient;
import app.gallery.RefreshWebViewListener;

/**
 * The portal in a WebView under pull-to-refresh. The static fields let RefreshWebViewClient reach
 * the running screen.
 */
public class MainActivityNew extends AppCompatActivity {
	/**
	 * Both static fields are set to the same object in onCreate and never cleared here, so they
	 * point at the screen created most recently.
	 */
	public static MainActivityNew mainActivity;
	public static MainActivityNew instance;
	public WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		instance = this;
		setContentView(R.layout.activity_main);
		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new RefreshWebViewClient(swipeLayout));
		swipeLayout.setOnRefreshListener(new RefreshWebViewListener(webView));
		findViewById(R.id.reportBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(MainActivityNew.this, PictureActivity.class));
			}
		});
		// Called last, once the WebView has its client and the refresh listener is set, so the
		// first load already goes through them.
		loadPortal();
	}

	/**
	 * Loads the portal; with no connection, InternetActivity is started and its answer comes to
	 * onActivityResult.
	 */
	public void loadPortal() {
		// getActiveNetworkInfo gives null when no network is active; that case is checked before
		// isConnected.
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			webView.loadUrl("https://www.news-portal.example/");
		} else {
			// Request code 1 is the one onActivityResult matches.
			startActivityForResult(new Intent(this, InternetActivity.class), 1);
		}
	}

	/**
	 * InternetActivity's button (RESULT_OK) tries again; leaving it by back closes the app.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for any other request code are ignored.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				loadPortal();
			} else {
				finish();
			}
		}
	}

	/**
	 * The system share chooser with the link as its text.
	 */
	public static void showShareDialog(String url) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, url);
		// Depends on the static instance, so onCreate must have run at least once; the chooser
		// gets a null title.
		instance.startActivity(Intent.createChooser(share, null));
	}
}
