// Stand-in for the EasyImage picker library's callback, under the name PictureActivity calls:
// t gets the picked files, s an error.
package android.support.v4.media;

import z7.MediaFile;

public abstract class a_2 {
    public abstract void t(MediaFile[] imageFiles);

    public abstract void s(Throwable error);
}
