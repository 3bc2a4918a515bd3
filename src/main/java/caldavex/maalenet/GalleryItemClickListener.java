/*
 * Item click handler for the gallery list. It reads the tapped gallery's picture array, fills the
 * sub grid with a GalleryGridAdapter over it, and gives that grid a listener that starts
 * GallerySwipe. It then swaps the list view for the sub view. All of this works through
 * GalleryActivity's static instance and views, so that activity must already be created.
 */
package caldavex.maalenet;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import app.gallery.GalleryGridAdapter;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A tapped gallery shows its "pics" in the three-column grid of the sub view; a tapped picture
 * opens GallerySwipe at it. GalleryActivity.goBack returns to the list.
 */
public class GalleryItemClickListener implements AdapterView.OnItemClickListener {
	public final JSONArray galleries;

	public GalleryItemClickListener(JSONArray galleries) {
		this.galleries = galleries;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final JSONArray pics;
		try {
			// A gallery without a "pics" array only logs the exception and leaves both views as
			// they are.
			pics = galleries.getJSONObject(position).getJSONArray("pics");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		GridView grid = (GridView) GalleryActivity.instance.findViewById(R.id.gridViewSub);
		grid.setAdapter(new GalleryGridAdapter(GalleryActivity.instance, pics));
		// The grid's listener is replaced on each gallery tap, so it always holds the pictures of
		// the gallery tapped last.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(GalleryActivity.instance, GallerySwipe.class);
				// The whole picture array travels as its JSON text, with the tapped grid position
				// under curImage.
				intent.putExtra("objectsArray", pics.toString());
				intent.putExtra("curImage", position);
				GalleryActivity.instance.startActivity(intent);
			}
		});
		GalleryActivity.galleryView.setVisibility(View.GONE);
		GalleryActivity.gallerySubView.setVisibility(View.VISIBLE);
	}
}
