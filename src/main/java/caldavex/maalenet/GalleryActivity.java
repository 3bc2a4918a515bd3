/*
 * Lists image galleries downloaded from a server in a grid. onCreate installs the Calligraphy font
 * pump, builds a toolbar whose title and back button both call goBack, puts a loading overlay over
 * the layout, and starts LoadGalleriesTask. That task POSTs a user name and password to baseUrl
 * plus a fixed path through JsonHttpClient off the main thread and returns the "galleries" array,
 * or null on any failure. onPostExecute fades the overlay and shows either a toast or the grid
 * bound to GalleryAdapter and GalleryItemClickListener. State is shared through static fields
 * assigned in onCreate, so they must be set before the task runs.
 */
package caldavex.maalenet;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.gallery.GalleryAdapter;
import app.gallery.JsonHttpClient;
import app.gallery.LoadingOverlay;

import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends AppCompatActivity{
	/**
	 * Static and overwritten by each load; these fields belong to the latest instance and are read
	 * by the task's callbacks.
	 */
	public static JSONArray galleries;
	public static LoadingOverlay loadingOverlay;
	public static GalleryActivity instance;
	public static RelativeLayout galleryView;
	public static RelativeLayout gallerySubView;
	public static String baseUrl;
	/**
	 * doInBackground runs on a worker thread and touches no views; onPostExecute runs on the main
	 * thread and fills the grid.
	 */
	public static class LoadGalleriesTask extends AsyncTask<View,Integer,JSONArray> {
		public JSONArray doInBackground(View...views) {
	        JsonHttpClient jsonClient = new JsonHttpClient();
	        JSONObject response = null;
	        String url = baseUrl + "app/get_galleries_new.php?v=1";
	        HashMap<String, String> postMap= new HashMap<String, String>();
	        postMap.put("userpass","YOUR_PASSWORD");
	        postMap.put("username","app_user");
	        try { 
	        	// Sending a POST request.
	        	response = jsonClient.performRequest(url, "POST", postMap);
	        	Log.d("Create Response", response.toString());
	        } catch(Exception ex){
	        	        	
	        }
	        //Request was send successfully.
	        if(response!=null) { 
	        	try {
	        		// galleries is static; an answer without the key gives null, not an earlier load.
	        		galleries = response.getJSONArray("galleries");
	        	} catch (JSONException e) {
					e.printStackTrace();
			        Log.d("error Response", "1");
			        // A response without a "galleries" array is treated the same as a failed
			        // request.
			        return null;
				}
	        	return galleries;
	        } else {
	            return null;
	        }
		}
		
		/*
	    * Hides the loading overlay, then shows the galleries grid or a message when nothing was loaded.
	    */
	   @Override
	   public void onPostExecute(JSONArray result) {
	       loadingOverlay.fadeOut(true);
		   if(result==null) {
		    Toast.makeText(instance,"לא נמצאו תמונות",Toast.LENGTH_SHORT).show();
		   }
		   else {
			// The grid is made visible only when data arrived, so after a failure the screen holds
			// just the faded overlay and the toast.
			instance.findViewById(caldavex.maalenet.R.id.listViewGall).setVisibility(View.VISIBLE);
		    GridView galleryListView = (GridView)instance.findViewById(caldavex.maalenet.R.id.listViewGall);
		    galleryListView.setAdapter(new GalleryAdapter(instance,result));
		    // The listener gets the same array as the adapter, so grid positions map to the same
		    // gallery entries.
		    galleryListView.setOnItemClickListener(new GalleryItemClickListener(result));
		   }
	   }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first because the overlay constructor and the task callbacks read instance.
		instance = this;
		// Installs the Calligraphy font interceptor as the default view pump
		ViewPump.Builder builder = new ViewPump.Builder(); 
		builder.addInterceptor(new CalligraphyInterceptor((new io.github.inflationx.calligraphy3.CalligraphyConfig.Builder()).setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf").setFontAttrId(caldavex.maalenet.R.attr.fontPath).build()));
		ViewPump.init(builder.build());
		setContentView(caldavex.maalenet.R.layout.activity_gallery);
		Toolbar toolbar = (Toolbar) findViewById(caldavex.maalenet.R.id.toolbar);
		// Inflated without a parent and added to the toolbar; the title and back views are then
		// looked up inside that bar.
		toolbar.addView(getLayoutInflater().inflate(caldavex.maalenet.R.layout.top_bar2, null));
		TextView titleText = (TextView)toolbar.findViewById(caldavex.maalenet.R.id.title);
		View backButton = toolbar.findViewById(caldavex.maalenet.R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goBack();
			}
		});
		titleText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goBack();
			}
		});
		titleText.setText("גלריות");
		// Must be set before execute below, since doInBackground builds its URL from this field.
		baseUrl = "https://www.news-portal.example/";
		loadingOverlay = new LoadingOverlay(instance, "טוען תמונות...", true);
		((RelativeLayout) findViewById(caldavex.maalenet.R.id.galleryLayout)).addView(loadingOverlay.container);
		galleryView = (RelativeLayout)findViewById(caldavex.maalenet.R.id.galleryView);
		gallerySubView = (RelativeLayout)findViewById(caldavex.maalenet.R.id.gallerySubView);        
		try {
            LoadGalleriesTask task = new LoadGalleriesTask();
            // Returns at once; the request runs on a background thread and results come back
            // through onPostExecute.
            task.execute();
		}catch(Exception e) {
			
		}
	}

	@Override
	public void attachBaseContext (Context newBase) {
		// Wrapping the base context lets ViewPump's interceptors, including the font one, act on
		// inflated views.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	public void goBack() {
		// While the sub view is visible, back swaps to the main gallery view instead of leaving;
		// only a second back finishes the activity.
		if(gallerySubView.getVisibility()==View.VISIBLE) {
			galleryView.setVisibility(View.VISIBLE);
			gallerySubView.setVisibility(View.GONE);
		}
		else 
			finish();
	}
}
