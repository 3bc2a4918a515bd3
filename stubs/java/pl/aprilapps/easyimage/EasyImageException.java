// Stand-in for the EasyImage picker library's error.
package pl.aprilapps.easyimage;

public final class EasyImageException extends Exception {
    public EasyImageException(Throwable cause) {
        super(cause);
    }
}
