/*
 * Shows a swipeable gallery of images described by a JSON array passed in the launching intent,
 * starting at the "curImage" position. Each page loads one entry's URL, picked by the current size
 * key, through Picasso. setPrimaryItem records the visible page in mainImage, which the download,
 * share, HQ and menu actions all read. The liked and likeCount fields describe only the visible
 * image: a page change resets them and starts LoadLikesTask, and LikeTask flips them before it
 * sends its request. The HQ choice is stored in the "Maalenet" preferences, so the next launch
 * starts with the same size.
 */
package caldavex.maalenet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.gallery.GalleryImageView;
import app.gallery.ImageShareListener;
import app.gallery.JsonHttpClient;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GallerySwipe extends Activity {
    public ViewPager viewPager;
    public int imageCount, likeCount;
    public boolean liked;
    /**
     * Static and assigned in onCreate; both like tasks build their request URL from it on
     * background threads.
     */
    public static String baseUrl;
    public JSONArray objects;
    /**
     * JSON key used to pick a URL from each entry: "w-480" in standard mode or "n" in HQ mode.
     */
    public String imageSize;
    public boolean hqEnabled;
    /**
     * Set by the adapter's setPrimaryItem, so it is null until the pager has chosen its first
     * primary page.
     */
    public GalleryImageView mainImage;
    public GallerySwipe activity;
    public final String token = "";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_swipe);
        baseUrl = "https://www.photo-portal.example/";

        final ImageView hqImg = (ImageView) findViewById(R.id.hqImg);
        final TextView hqTxt = (TextView) findViewById(R.id.hqTxt);

        //get size
        final SharedPreferences sp = this.getApplicationContext().getSharedPreferences("Maalenet", Context.MODE_PRIVATE);
        // A missing "hq" value reads as 0, which selects standard size. This runs before the
        // adapter is set because instantiateItem reads imageSize.
        if (sp.getInt("hq", 0) == 0) {
            imageSize = "w-480";
            hqEnabled = false;
            //change hqbutton
            hqImg.setImageResource(R.drawable.hq);
            hqTxt.setTextColor(Color.parseColor("#ffffff"));
        } else {
            imageSize = "n";
            hqEnabled = true;
            hqImg.setImageResource(R.drawable.hq_full);
            hqTxt.setTextColor(Color.parseColor("#4d8fff"));
        }

        // install the default font for inflated views
        ViewPump.Builder pumpBuilder = new ViewPump.Builder();
        // Registers a process-wide ViewPump with a default font; attachBaseContext wraps this
        // activity's context so that its inflation passes through it.
        pumpBuilder.addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()));
        ViewPump.init(pumpBuilder.build());

        activity = this;
        //like
        liked = false;
        likeCount = 0;

        final Intent intent = getIntent();
        TextView num = (TextView) findViewById(R.id.galNum);
        try {
            objects = new JSONArray(intent.getStringExtra("objectsArray"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        imageCount = objects.length();
        // curImage is zero-based but shown one-based: with curImage 2 and 5 entries the counter
        // reads "3/5".
        num.setText((intent.getIntExtra("curImage", 0) + 1) + "/" + imageCount);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        PagerAdapter adapter = new GalleryPagerAdapter();

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(intent.getIntExtra("curImage", 0));

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageSelected(int position) {
                // Cleared before the fetch so the previous image's like state is not shown while
                // the new one loads.
                liked = false;
                likeCount = 0;
                TextView num = (TextView) findViewById(R.id.galNum);
                num.setText((position + 1) + "/" + imageCount);
                setLikeCountText(likeCount);
                setLikeState(false);
                new LoadLikesTask(viewPager.getCurrentItem()).execute("");
            }
        });
        // The first page was selected before the listener above was set.
        new LoadLikesTask(viewPager.getCurrentItem()).execute("");
        findViewById(R.id.likes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LikeTask(viewPager.getCurrentItem()).execute("");
            }
        });
        findViewById(R.id.shareImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
            }
        });

        findViewById(R.id.download).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Saves the on-screen rendering of the visible page, at its displayed size, rather
                // than the downloaded file; insertImage returns null on failure, which picks the
                // error toast.
                View v=mainImage;
                v.buildDrawingCache();
                Bitmap bm=v.getDrawingCache();
                String saved = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bm,
                        "רמלוד", "רמלוד");
                Toast.makeText(getApplicationContext(), saved != null ? "התמונה נשמרה בהצלחה לגלריית התמונות שלך"
                        : "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.hq).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The loader stays on screen until Picasso delivers the image at the new size.
                mainImage.setImageResource(R.drawable.loaderc);

                final ImageView hqImg = (ImageView) findViewById(R.id.hqImg);
                final TextView hqTxt = (TextView) findViewById(R.id.hqTxt);

                //change hq
                int hq;
                if (!hqEnabled) {
                    imageSize = "n";
                    hqEnabled = true;
                    hq = 1;
                    //change hqbutton
                    hqImg.setImageResource(R.drawable.hq_full);
                    hqTxt.setTextColor(Color.parseColor("#4d8fff"));
                } else {
                    imageSize = "w-480";
                    hqEnabled = false;
                    hq = 0;
                    //change hqbutton
                    hqImg.setImageResource(R.drawable.hq);
                    hqTxt.setTextColor(Color.parseColor("#ffffff"));
                }
                // The value written here is the one onCreate reads on the next launch; commit
                // writes synchronously on the UI thread.
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("hq", hq);
                ed.commit();
                //refresh image

                try {
                    // Only the visible page is reloaded. Neighbouring pages the pager already
                    // built keep the old size until they are instantiated again.
                    JSONObject object = (JSONObject) objects.get(viewPager.getCurrentItem());
                    RequestCreator request = Picasso.with(activity.getApplicationContext()).load(object.getString(imageSize));
                    request.fit();
                    request.into(mainImage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
        findViewById(R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Each call adds a new entry titled "Title" to the shared image store, so every share leaves
     * its own copy, and returns the content URI of that entry.
     */
    public Uri bitmapToUri(Bitmap bm) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(),
                bm, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Opens an action dialog for the visible image instead of filling the menu; returning false
     * means no options menu is shown. The item choices are handled by ImageShareListener.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        final GalleryImageView img =mainImage;
        CharSequence items[] = new CharSequence[] {"שמור תמונה", "שתף תמונה", "ביטול"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("בחר פעולה");
        builder.setItems(items, new ImageShareListener(this, img));
        builder.create().show();

        return false;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Each page is a new GalleryImageView. The view itself is the page key returned by
     * instantiateItem, which is why isViewFromObject compares by identity.
     */
    public final class GalleryPagerAdapter extends PagerAdapter {
        public Object instantiateItem(ViewGroup container, int position) {
            GalleryImageView view = new GalleryImageView(container.getContext());
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The loader drawable stays until Picasso loads the image; fit() waits for the view's
            // measured size and scales to it.
            view.setImageResource(R.drawable.loaderc);
            try {
                JSONObject object = (JSONObject) objects.get(position);
                Log.d("test", object.getString(imageSize));
                RequestCreator request = Picasso.with(activity.getApplicationContext()).load(object.getString(imageSize));
                request.fit();
                request.into(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }

        /**
         * Removes the same view that instantiateItem added for this position.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == ((ImageView) object);
        }

        /**
         * ViewPager calls this on each update, so mainImage always follows the page currently
         * shown.
         */
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            GalleryImageView view = (GalleryImageView) object;
            GallerySwipe.this.mainImage = view;
        }

        public int getCount() {
            // The "count" extra overrides the array length. Positions past the end of the array
            // throw JSONException in instantiateItem(), which is caught, so those pages keep the loader.
            return getIntent().getIntExtra("count", imageCount);
        }
    }


    /**
     * Fetches the liked flag and like count for one image. Runs on a background thread and writes
     * the task's own pageLiked/pageLikeCount; onPostExecute hands them to the shared liked/likeCount
     * fields and the UI only while that image is still the one shown.
     */
    public final class LoadLikesTask extends AsyncTask {
        /**
         * Fixed when the task is created, so the request and the staleness check both refer to the
         * page that started it.
         */
        public final int position;
        public boolean pageLiked;
        public int pageLikeCount;

        public LoadLikesTask(int position) {
            this.position = position;
        }

        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            String url = baseUrl + "app/likes.php";
            JsonHttpClient httpClient = new JsonHttpClient();
            JSONObject json = null;
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("method", "likes");
            postData.put("do", "get");

            postData.put("userpass", "YOUR_USERPASS");

            postData.put("username", "YOUR_USERNAME");
            postData.put("token", token);

            try {
                JSONObject obj = ((JSONObject) objects.get(position));
                Log.d("pic_test", obj.toString());

                postData.put("pic", obj.getString("id"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // With no answer, pageLiked and pageLikeCount keep their defaults of false and 0.
            json = httpClient.performRequest(url, "GET", postData);
            Log.d("Create Response", String.valueOf(json));
            if (json == null) {
                return "";
            }
            try {

                // success == 1 means the current user liked it, and "num" is the total count. If
                // either key is missing, or there is no answer, the count is 0; without success,
                // liked is false.
                int success = json.getInt("success");
                if (success == 1)
                    pageLiked = true;
                else
                    pageLiked = false;
                pageLikeCount = json.getInt("num");
            } catch (JSONException e) {
                pageLikeCount = 0;
                e.printStackTrace();
                Log.d("error Response", "1");
            }

            return "";
        }

        protected void onPostExecute(Object params) {
            // Example: swiping from page 2 to 3 before page 2's answer arrives means this task
            // sees current item 3 and drops its result.
            if (position != viewPager.getCurrentItem()) {
                return;
            }
            liked = pageLiked;
            likeCount = pageLikeCount;
            setLikeCountText(likeCount);
            setLikeState(liked);

        }
    }

    /**
     * Toggles the like on one image. The shared state and the UI change at once in onPreExecute,
     * then the add or delete request is sent; its response is only logged and never changes what
     * is shown.
     */
    public final class LikeTask extends AsyncTask {
        public final int position;
        public String action;

        public LikeTask(int position) {
            this.position = position;
        }

        protected void onPreExecute() {
            // Example: liked false with count 4 becomes liked true with count 5 and action "add";
            // a second tap goes back to 4 with "delete".
            if (liked) {
                liked = false;
                likeCount--;
            } else {
                liked = true;
                likeCount++;
            }
            setLikeCountText(likeCount);
            setLikeState(liked);
            // liked was just flipped, so true here means the user just liked the image.
            action = liked ? "add" : "delete";
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String url = baseUrl + "app/likes.php";
            JsonHttpClient httpClient = new JsonHttpClient();
            JSONObject json = null;
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("method", "likes");
            // Taken in onPreExecute, so a later tap or page change doesn't alter this request.
            postData.put("do", action);

            postData.put("userpass", "YOUR_USERPASS");

            postData.put("username", "YOUR_USERNAME");

            try {
                JSONObject obj = ((JSONObject) objects.get(position));
                // Uses the position captured at the tap, so the id belongs to the tapped image
                // even if the user has swiped since.
                postData.put("pic", obj.getString("id"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            json = httpClient.performRequest(url, "GET", postData);
            Log.d("Create Response", String.valueOf(json));
            return "";
        }

        protected void onPostExecute(Object params) {
        }
    }

    public void shareImage() {
        // On API 23 and above without storage permission, it asks with request code 225 and stops;
        // onRequestPermissionsResult calls this method again once permission is granted.
        if (Build.VERSION.SDK_INT >= 23 && getApplicationContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 225);
            return;
        }

        // Shares the visible page's rendered bitmap, which bitmapToUri stores so that it has a URI
        // to attach.
        View v=mainImage;
        v.buildDrawingCache();
        Bitmap bm=v.getDrawingCache();

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_STREAM, bitmapToUri(bm));
        // This replaces the earlier type, so the intent goes out as image/jpeg.
        share.setType("image/jpeg");
        // Lets the receiving app read the attached content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "לא נמצאו אפליקציות לשיתוף במכשיר שלך", Toast.LENGTH_LONG).show();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 225 is the request code shareImage uses for the storage permission.
        if (requestCode == 225) {
            // A failure of the retried share is told in a toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    shareImage();
                } catch (Exception e) {
                    Toast.makeText(activity, "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Reached when the permission is denied or the request is cancelled with an empty
            // result array.
            Toast.makeText(activity, "כדי לשתף את התמונות יש לאפשר שימוש בהרשאה 'אחסון'", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The parameter shadows the field of the same name; only the icon and text colour change, not
     * any stored state.
     */
    public void setLikeState(boolean liked) {
        final ImageView likesImg = (ImageView) findViewById(R.id.galLikesImg);
        final TextView likesTxt = (TextView) findViewById(R.id.galLikesTxt);

        if (liked) {
            likesImg.setImageResource(R.drawable.like_full);
            likesTxt.setTextColor(Color.parseColor("#4d8fff"));
        } else {
            likesImg.setImageResource(R.drawable.like);
            likesTxt.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    public void setLikeCountText(int likeCount) {
        TextView likes = (TextView) findViewById(R.id.galLikes);
        // A count of 0 or below clears the text; a count of 3 shows "3" followed by the label.
        likes.setText(((likeCount > 0) ? (likeCount + " אהבו") : ""));
    }
}
