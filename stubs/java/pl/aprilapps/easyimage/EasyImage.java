// Stand-in for the EasyImage picker library; a small working replacement with only the members
// PictureActivity calls. It turns the picked images into files the app can
// read, copied into a folder of the app's cache.
package pl.aprilapps.easyimage;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class EasyImage {

    /** What a picker is built from: the context, and the name of the folder copies go into. */
    public static final class Builder {
        public final Context context;
        public final String folderName;

        /**
         * The folder name is fixed and there is no build(), whereas EasyImage's Builder offers
         * setters such as setFolderName and a build() method.
         */
        public Builder(Context context) {
            this.context = context;
            this.folderName = "EasyImage";
        }
    }

    /** The picker's saved state, given as a Bundle. */
    public final class SavedState {
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            if (lastCameraFile != null) {
                bundle.putParcelable("last-camera-file-key", lastCameraFile);
            }
            return bundle;
        }
    }

    /** The file a camera capture was to be written to, if any. */
    public MediaFile lastCameraFile;
    public final SavedState savedState = new SavedState();
    private final Context context;
    private final boolean allowMultiple;
    private final String folderName;

    public EasyImage(Context context, boolean allowMultiple, String folderName) {
        this.context = context;
        this.allowMultiple = allowMultiple;
        this.folderName = folderName;
    }

    /** Forgets the camera file. */
    public void forgetCameraFile() {
        lastCameraFile = null;
    }

    /** Copies the picked uri, or each uri of a multiple pick, to a file and hands them to the callback. */
    public void handlePickedImages(Intent data, Activity activity, DefaultCallback callback) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (!allowMultiple && uris.size() > 1) {
            uris = uris.subList(0, 1);
        }
        MediaFile[] files = new MediaFile[uris.size()];
        try {
            if (uris.isEmpty()) {
                throw new EasyImageException(new IllegalArgumentException("no image picked"));
            }
            File folder = new File(activity.getCacheDir(), folderName);
            folder.mkdirs();
            for (int i = 0; i < files.length; i++) {
                File file = new File(folder, System.currentTimeMillis() + "_" + i + ".jpg");
                try (InputStream in = activity.getContentResolver().openInputStream(uris.get(i));
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                files[i] = new MediaFile(uris.get(i), file);
            }
        } catch (Throwable e) {
            callback.onImagePickerError(e instanceof EasyImageException ? e : new EasyImageException(e));
            return;
        }
        callback.onMediaFilesPicked(files);
    }

    /** Hands the camera file on once the camera has written it, then forgets it. */
    public void handleCameraFile(Activity activity, DefaultCallback callback) {
        if (lastCameraFile != null && lastCameraFile.file.length() > 0) {
            callback.onMediaFilesPicked(new MediaFile[]{lastCameraFile});
        } else {
            callback.onImagePickerError(new EasyImageException(new IllegalStateException("no camera file")));
        }
        forgetCameraFile();
    }

    /** After a cancel: removes a camera file that was never written, and forgets it. */
    public void removeUnwrittenCameraFile() {
        if (lastCameraFile != null && lastCameraFile.file.length() == 0) {
            lastCameraFile.file.delete();
        }
        forgetCameraFile();
    }
}
