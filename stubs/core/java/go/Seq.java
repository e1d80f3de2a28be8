// Stand-in for gomobile's go.Seq runtime, which comes with the Go core's AAR and can't be had here.
// It keeps the members that the io.prirofen.core.gramxray binding calls and loads the "gojni" library
// as gomobile's runtime does; stubs/core/jni builds that library.
package go;

public class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private Seq() {
    }

    /** Forces this class's static initializer. */
    public static void touch() {
    }

    /** A Java object that stands for a Go object, known to Go by its reference number. */
    public interface Proxy {
        int incRefnum();
    }

    public static void incGoRef(int refnum, Proxy proxy) {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
    }
}
