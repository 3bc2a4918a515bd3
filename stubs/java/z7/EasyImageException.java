// Stand-in for the EasyImage picker library's error, under the name PictureActivity calls.
package z7;

public final class EasyImageException extends Exception {
    public EasyImageException(Throwable cause) {
        super(cause);
    }
}
