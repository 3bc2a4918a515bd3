// Stand-in for the EasyImage picker library's picked file, under the names PictureActivity calls:
// b, the uri it came from; c, the file the app reads.
package z7;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public final class MediaFile implements Parcelable {
    public final Uri b;
    public final File c;

    public MediaFile(Uri uri, File file) {
        this.b = uri;
        this.c = file;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(b, flags);
        out.writeString(c.getPath());
    }

    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in.readParcelable(Uri.class.getClassLoader()), new File(in.readString()));
        }

        @Override
        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };
}
