// Stand-in for gomobile's go.Seq runtime, which comes with the Go core's AAR and can't be had here.
// It keeps the members that the io.prirofen.core.gramxray binding calls and loads the "gojni" library
// as gomobile's runtime does; stubs/core/jni builds that library.
package go;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class Seq {
    static {
        try {
            System.loadLibrary("gojni");
        } catch (UnsatisfiedLinkError e) {
            loadCopy(e);
        }
    }

    private Seq() {
    }

    /**
     * A JVM lets one class loader load a library. Each Robolectric sandbox and the plain test class loader
     * load this class anew, so a later one loads a copy of gojni from java.library.path of its own.
     */
    private static void loadCopy(UnsatisfiedLinkError cause) {
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            Path library = Path.of(dir, System.mapLibraryName("gojni"));
            if (!Files.isRegularFile(library)) continue;
            try {
                Path copy = Files.createTempFile("gojni", ".so");
                Files.copy(library, copy, StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.toString());
                // The loaded library stays mapped after its file is gone.
                Files.delete(copy);
                return;
            } catch (IOException e) {
                cause.addSuppressed(e);
            }
        }
        throw cause;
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
