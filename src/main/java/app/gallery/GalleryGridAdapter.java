/*
 * Shows an array of JSON picture objects as square thumbnails sized to a third of the screen
 * width. Picasso loads each one, center-cropped, from the object's c-480 URL. The display width
 * captured in the constructor sets the size of every cell.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import caldavex.maalenet.GalleryActivity;
import caldavex.maalenet.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GalleryGridAdapter extends BaseAdapter {
    public final Activity activity;
    public final int screenWidth;
    public final JSONArray items;

    public GalleryGridAdapter(GalleryActivity context, JSONArray jsonArray) {
        this.activity = context;

        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Pixel width at construction time; it is not re-read on rotation.
        screenWidth = size.x;


        items = jsonArray;
    }

    @Override
    public final int getCount() {
        return items.length();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.activity_gallery_grid_adapter, null);


        RelativeLayout imgLayout = (RelativeLayout) rowView.findViewById(R.id.container);
        // A third of the width less two pixels, rounded down: a width of 1080 gives (1080 - 2) / 3
        // = 359.
        int imageSize = (screenWidth - 2) / 3;
        imgLayout.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
        ImageView imgView = (ImageView) rowView.findViewById(R.id.imageView1);
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        try {

            // Each element is itself the picture object, with no name text, unlike GalleryAdapter.
            // A missing key or out-of-range position is logged under tag pic, and the blank cell
            // is still returned.
            JSONObject p = (JSONObject) items.get(position);

            RequestCreator imageRequest = Picasso.with(activity.getApplicationContext()).load(p.getString("c-480"));
            // fit() waits for the view to be measured and resizes the download to it.
            imageRequest.fit();
            imageRequest.into(imgView);

        } catch (JSONException e) {
            Log.d("pic", "error");
            e.printStackTrace();
        }

        return rowView;
    }
}
