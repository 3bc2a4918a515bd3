/*
 * Handles a two-choice dialog for a gallery image. Choice 0 saves a snapshot of the view to the
 * device's media store; choice 1 sends that snapshot through an ACTION_SEND intent. Both read the
 * view's drawing cache, so what is saved or shared is the view as drawn on screen, not a source
 * file.
 */
package app.gallery;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.Toast;

import caldavex.maalenet.GallerySwipe;

public final class ImageShareListener implements DialogInterface.OnClickListener {

    public final GallerySwipe swipe;
    public final GalleryImageView view;

    public ImageShareListener(GallerySwipe swipe, GalleryImageView view) {
        this.swipe = swipe;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Toast toast;

        // Any other value of which, such as a dialog button index, does nothing.
        switch (which) {
            case 0:

                view.buildDrawingCache();
                Bitmap bm = view.getDrawingCache();

                // insertImage returns the new content URI as a string, or null on failure. The
                // toast text is picked by that null check.
                String saved = MediaStore.Images.Media.insertImage(swipe.getContentResolver(), bm, "CityNews", "CityNews");
                toast = Toast.makeText(swipe.getApplicationContext(), saved != null ? "\u05e0\u05e9\u05de\u05e8 \u05d1\u05d4\u05e6\u05dc\u05d7\u05d4"
                        : "\u05d4\u05ea\u05e8\u05d7\u05e9\u05d4 \u05e9\u05d2\u05d9\u05d0\u05d4, \u05e0\u05e1\u05d4 \u05e9\u05e0\u05d9\u05ea", Toast.LENGTH_SHORT);
                toast.show();

                break;

            case 1:
                try {
                    view.buildDrawingCache();
                    Bitmap bitmap = view.getDrawingCache();
                    Intent shareIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    // The URI from the activity's bitmapToUri becomes the stream extra, and the
                    // read-grant flag below lets the receiving app open it.
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            swipe.bitmapToUri(bitmap));

                    shareIntent.setType("image/jpeg");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    swipe.startActivity(shareIntent);

                } catch (ActivityNotFoundException e) {
                    toast = Toast.makeText(
                            swipe.getApplicationContext(),
                            "\u05dc\u05d0 \u05e0\u05de\u05e6\u05d0\u05d5 \u05d0\u05e4\u05dc\u05d9\u05e7\u05e6\u05d9\u05d5\u05ea \u05dc\u05e9\u05d9\u05ea\u05d5\u05e3 \u05d1\u05de\u05db\u05e9\u05d9\u05e8 \u05e9\u05dc\u05da",
                            Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
        }
        return;
    }
}
