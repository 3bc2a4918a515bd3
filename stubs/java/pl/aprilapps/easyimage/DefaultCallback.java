// Stand-in for the EasyImage picker library's callback: onMediaFilesPicked gets the picked files,
// onImagePickerError an error.
package pl.aprilapps.easyimage;

public abstract class DefaultCallback {
    /**
     * Unlike EasyImage's callbacks, these get no MediaSource argument with the files or the error.
     */
    public abstract void onMediaFilesPicked(MediaFile[] imageFiles);

    public abstract void onImagePickerError(Throwable error);
}
