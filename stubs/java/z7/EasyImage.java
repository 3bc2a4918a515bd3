// Stand-in for the EasyImage picker library, under the names PictureActivity calls; a small
// working replacement with only those members. It turns the picked images into files the app can
// read, copied into a folder of the app's cache.
package z7;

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

    /** What a picker is built from: a, the context; b, the name of the folder copies go into. */
    public static final class Builder {
        public final Context a;
        public final String b;

        public Builder(Context context) {
            this.a = context;
            this.b = "EasyImage";
        }
    }

    /** The picker's saved state: a() gives it as a Bundle. */
    public final class SavedState {
        public Bundle a() {
            Bundle bundle = new Bundle();
            if (EasyImage.this.a != null) {
                bundle.putParcelable("last-camera-file-key", EasyImage.this.a);
            }
            return bundle;
        }
    }

    /** The file a camera capture was to be written to, if any. */
    public MediaFile a;
    public final SavedState b = new SavedState();
    private final Context context;
    private final boolean allowMultiple;
    private final String folderName;

    public EasyImage(Context context, boolean allowMultiple, String folderName) {
        this.context = context;
        this.allowMultiple = allowMultiple;
        this.folderName = folderName;
    }

    /** Forgets the camera file. */
    public void a() {
        a = null;
    }

    /** Copies the picked uri, or each uri of a multiple pick, to a file and hands them to t. */
    public void b(Intent data, Activity activity, android.support.v4.media.a_2 callback) {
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
            callback.s(e instanceof EasyImageException ? e : new EasyImageException(e));
            return;
        }
        callback.t(files);
    }

    /** Hands the camera file on once the camera has written it, then forgets it. */
    public void c(Activity activity, android.support.v4.media.a_2 callback) {
        if (a != null && a.c.length() > 0) {
            callback.t(new MediaFile[]{a});
        } else {
            callback.s(new EasyImageException(new IllegalStateException("no camera file")));
        }
        a();
    }

    /** After a cancel: removes a camera file that was never written, and forgets it. */
    public void d() {
        if (a != null && a.c.length() == 0) {
            a.c.delete();
        }
        a();
    }
}
