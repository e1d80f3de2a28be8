// Stand-in for the device's package parser under Robolectric, the app's Android host here: Robolectric reads an
// APK's manifest but not its signature, so an archive's signer certificates are read here from its JAR signature
// (the scheme that stubs/servers/build.sh signs with), and an archive whose signature is missing or broken does not
// parse, as on a device. installBaseApk makes an APK the running app's base APK (its path and its signers) on an
// x86_64 device. A test lists this class in @Config(shadows = ...).
package io.prirofen.stubs.host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {
    private static final int SIGNERS = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
        if (info == null || (flags & SIGNERS) == 0) return info;
        Signature[] signers = signers(path);
        if (signers == null) return null;
        setSigners(info, signers);
        return info;
    }

    /** The app runs from apk, signed as apk is, on an x86_64 device. */
    public static void installBaseApk(Context context, String apk) {
        context.getApplicationInfo().sourceDir = apk;
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        ShadowPackageManager packages = Shadow.extract(context.getPackageManager());
        setSigners(packages.getInternalMutablePackageInfo(context.getPackageName()), signers(apk));
    }

    private static void setSigners(PackageInfo info, Signature[] signers) {
        SigningInfo signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(signers);
        info.signingInfo = signingInfo;
        info.signatures = signers;
    }

    /** The certificates that sign every entry of the archive, or null when an entry is unsigned or altered. */
    private static Signature[] signers(String path) {
        Certificate[] signers = null;
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[65536];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // An entry's certificates are known once it has been read to its end, which also checks its digest.
                try (InputStream input = jar.getInputStream(entry)) {
                    while (input.read(buffer) != -1) { }
                }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || (signers != null && !Arrays.equals(signers, certificates))) return null;
                signers = certificates;
            }
            if (signers == null) return null;
            Signature[] signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) signatures[i] = new Signature(signers[i].getEncoded());
            return signatures;
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            return null;
        }
    }
}
