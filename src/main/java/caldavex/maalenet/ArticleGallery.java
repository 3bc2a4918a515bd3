/*
 * Shows a set of images full screen in a swipeable pager, with an "n/total" counter and buttons to
 * share or close. onCreate parses the "objectsArray" extra into imageObjects, and each page's
 * adapter loads that entry's "href" into a new GalleryImageView with Picasso over a loader
 * drawable. The pager reports the page on screen through setPrimaryItem into currentView, which
 * shareImage captures as a bitmap, stores in MediaStore and sends with ACTION_SEND. On Android M
 * and above, without storage permission, shareImage asks for it with request code 225 and stops;
 * onRequestPermissionsResult calls it again once granted.
 */
package caldavex.maalenet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import androidx.core.app.ActivityCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.gallery.GalleryImageView;

import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ArticleGallery extends Activity{
	public ViewPager viewPager;
	/**
	 * Each element is a JSONObject whose "href" string is the image address loaded by the adapter.
	 */
	public JSONArray imageObjects;
	/**
	 * Length of imageObjects: the denominator of the counter and the page count when the intent
	 * has no "count" extra.
	 */
	public int imageCount;
	/**
	 * Set by the adapter to the page now on screen; shareImage reads it, and it is null until the
	 * pager has chosen a primary item.
	 */
	public GalleryImageView currentView;

	public void shareImage() {
		// The request code 225 must match the case in onRequestPermissionsResult, and the early
		// return means sharing resumes only from that callback.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    if (this.getApplicationContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
		        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 225);
		        return;
		    }
		}   
		Context appContext = this.getApplicationContext();
		GalleryImageView img = currentView;
		// The drawing cache holds what the view currently renders, so a share made before Picasso
		// finishes captures the loader image.
		img.buildDrawingCache();
	    Bitmap bmp = img.getDrawingCache();
	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("text/plain");
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);	    
	    // insertImage writes the bitmap to the shared image store under the title "Title" and
	    // returns a content URI string, which receivers read through EXTRA_STREAM.
	    String path = MediaStore.Images.Media.insertImage(appContext.getContentResolver(), bmp, "Title",null);
	    Uri imageUri =  Uri.parse(path);
	    share.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
	    // This type replaces the earlier text/plain.
	    share.setType("image/jpeg");
	    // Lets the receiving app open the content URI.
	    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    try {
	    	this.startActivity(share);
	    } catch (android.content.ActivityNotFoundException ex) {
	    	Toast.makeText(appContext,"לא נמצאו אפליקציות לשיתוף במכשיר שלך", Toast.LENGTH_LONG).show();
	    }
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(caldavex.maalenet.R.layout.activity_article_gallery);
		// Installs the Calligraphy font interceptor as the default view pump
		ViewPump.Builder builder = new ViewPump.Builder(); 
		builder.addInterceptor(new CalligraphyInterceptor((new io.github.inflationx.calligraphy3.CalligraphyConfig.Builder()).setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf").setFontAttrId(caldavex.maalenet.R.attr.fontPath).build()));
		ViewPump.init(builder.build());
		// Must be set before the pager is attached, because instantiateItem and showToast
		// dereference this field.
		activity = this;
		Intent startingIntent = getIntent();
		TextView number = (TextView)findViewById(caldavex.maalenet.R.id.galNum);
		try {
			imageObjects = new JSONArray(startingIntent.getStringExtra("objectsArray"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		imageCount = imageObjects.length();
		// curImage is 0-based, so curImage 2 in a set of 5 shows "3/5".
		int x = startingIntent.getIntExtra("curImage",0)+1;
		number.setText(x+ "/" + imageCount);
		
		viewPager = (ViewPager)findViewById(caldavex.maalenet.R.id.view_pager);
		ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter();
		viewPager.setAdapter(imagePagerAdapter);
		// The listener is registered only after this call, so it is not notified here; that is why
		// the counter was written by hand above.
		viewPager.setCurrentItem(startingIntent.getIntExtra("curImage", 0));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageSelected(final int position) {
				TextView number = (TextView)findViewById(caldavex.maalenet.R.id.galNum);
				// position is 0-based: the last page of 5 (position 4) shows "5/5".
				number.setText((position+1) + "/" + imageCount);
				
			}	
	    });
		findViewById(caldavex.maalenet.R.id.shareImg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				shareImage();
			}
		});
		findViewById(caldavex.maalenet.R.id.closeImg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	public class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// An intent "count" extra overrides the array length; a page past the end of the array
			// fails in get with a JSONException, is caught, and keeps the loader image.
			return getIntent().getIntExtra("count", imageCount);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the key object, so the check is plain
			// identity.
			return view == (ImageView) object;
		}
		
		@Override
		@NonNull
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			GalleryImageView imageView = new GalleryImageView(container.getContext());
			// Full-size in both directions; the loader drawable stays until Picasso delivers the
			// image.
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setImageResource(caldavex.maalenet.R.drawable.loaderc);
			try {
				JSONObject obj = (JSONObject) imageObjects.get(position);
				Log.d("test", obj.getString("href"));
				Picasso ps = Picasso.with(activity.getApplicationContext());
				RequestCreator rc = ps.load(obj.getString("href"));
				// fit() scales the download to the view's measured size, waiting until the view
				// has been laid out.
				rc.fit();
				rc.into(imageView); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return imageView;
		}

		/**
		 * Removes the view added in instantiateItem when the pager drops that page.
		 */
		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}
		
		@Override
		public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object){
		    /*This method will help in getting the current primary item which 
		is shown in the view pager*/
		    currentView = (GalleryImageView) object;

		}
	}

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	
	public ArticleGallery activity;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		    case 225:
		    	if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		try {
		    			shareImage();
					} catch (Exception ex) {
						showToast("התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT);
					}
		    	} else {
		    		showToast("כדי לשתף את התמונות יש לאפשר שימוש בהרשאה 'אחסון'", Toast.LENGTH_SHORT);
		    	}
		        break;
		}
	}

	/**
	 * Uses the activity field, so it works only after onCreate has set it.
	 */
	private void showToast(String text,int duration) {
		Toast.makeText(activity,text,duration).show();
	}
}
