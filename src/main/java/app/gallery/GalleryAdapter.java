/*
 * Feeds an array of JSON gallery entries to an AdapterView. Each entry becomes a square cell
 * showing its name and a cover image that Picasso loads, center-cropped, from the c-480 URL of the
 * entry's promoPic object. The screen width, read once in the constructor, sets the size of every
 * cell.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import caldavex.maalenet.GalleryActivity;
import caldavex.maalenet.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GalleryAdapter extends BaseAdapter {
    /**
     * Width in pixels at construction time; a later rotation does not update it.
     */
    public final int screenWidth;
    public final Activity activity;
    public final JSONArray items;

    public GalleryAdapter(GalleryActivity context, JSONArray jsonArray) {

        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.screenWidth = size.x;
        this.activity = context;
        this.items = jsonArray;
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
        View rowView = inflater.inflate(R.layout.activity_gallery_adapter, null);

        RelativeLayout imgLayout = (RelativeLayout) rowView.findViewById(R.id.container);
        // Half the width less one pixel, rounded down: a width of 1080 gives (1080 - 1) / 2 = 539.
        int imageSize = (screenWidth - 1) / 2;
        imgLayout.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
        ImageView imgView = (ImageView) rowView.findViewById(R.id.imageView1);
        TextView txt = (TextView) rowView.findViewById(R.id.txt);
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        try {

			// An out-of-range position, or an entry lacking name, promoPic or c-480, raises
			// JSONException, which is only printed. The cell is still returned with whatever was
			// set before the failure.
			JSONObject obj = (JSONObject) items.get(position);
			txt.setText(obj.getString("name"));

			JSONObject p = obj.getJSONObject("promoPic");

            RequestCreator imageRequest = Picasso.with(activity.getApplicationContext()).load(p.getString("c-480"));
            // fit() defers loading until the view is measured, then resizes the image to it; the
            // CENTER_CROP set above fills the square.
            imageRequest.fit();
            imageRequest.into(imgView);

        } catch (JSONException e) {
			e.printStackTrace();
		} 

        return rowView;
    }
}
