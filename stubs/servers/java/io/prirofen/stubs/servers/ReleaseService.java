// Stand-in for the update server: the release manifest (https://updates.example/downloads/android-latest.json)
// and the APKs (https://app-updates.example/downloads/app-<versionName>-<abi>.apk). The manifest is written
// from the release that a test or the start runner publishes: its version code and name, minimum SDK and
// notes, and for each APK the ABIs it carries (lib/<abi>/libgojni.so), its size and its SHA-256. A faulty
// release serves other bytes than the manifest announces.
package io.prirofen.stubs.servers;

import io.prirofen.stubs.servers.StandInServers.Response;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ReleaseService {
    private static final String PACKAGE = "io.prirofen.android";
    private static final String MANIFEST_PATH = "/downloads/android-latest.json";
    private static final Pattern NATIVE_CORE = Pattern.compile("lib/([^/]+)/libgojni\\.so");

    private long versionCode;
    private String versionName;
    private int minSdk;
    private String notes;
    /** APK bytes by file name (app-<versionName>-<abi>.apk), and the ABI of each file. */
    private final Map<String, byte[]> apks = new LinkedHashMap<>();
    private final Map<String, String> abis = new LinkedHashMap<>();
    /** Bytes served in place of every APK of the release, or null. */
    private byte[] served;

    synchronized void publish(long versionCode, String versionName, int minSdk, String notes, String[] apkPaths) {
        withdraw();
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minSdk = minSdk;
        this.notes = notes;
        for (String path : apkPaths) {
            byte[] apk;
            try {
                apk = Files.readAllBytes(Paths.get(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (String abi : abisOf(apk)) {
                String file = "app-" + versionName + "-" + abi + ".apk";
                apks.put(file, apk);
                abis.put(file, abi);
            }
        }
        if (apks.isEmpty()) throw new IllegalArgumentException("No APK carries lib/<abi>/libgojni.so");
    }

    synchronized void serveInstead(String apkPath) {
        try {
            served = apkPath == null ? null : Files.readAllBytes(Paths.get(apkPath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    synchronized void withdraw() {
        versionName = null;
        served = null;
        apks.clear();
        abis.clear();
    }

    synchronized Response handle(String host, String method, String path) {
        if (!method.equals("GET")) return Response.error(405, "method_not_allowed", "GET only");
        if (host.equals("updates.example") && path.equals(MANIFEST_PATH)) {
            if (versionName == null) return Response.error(404, "no_release", "No release is published");
            return Response.json(200, manifest());
        }
        if (host.equals("app-updates.example") && path.startsWith("/downloads/")) {
            byte[] apk = apks.get(path.substring("/downloads/".length()));
            if (apk != null) return new Response(200, "application/vnd.android.package-archive", served != null ? served : apk);
        }
        return Response.error(404, "not_found", "Not found");
    }

    private Map<String, Object> manifest() {
        Map<String, Object> artifacts = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> apk : apks.entrySet()) {
            artifacts.put(abis.get(apk.getKey()), Json.map(
                "url", "https://app-updates.example/downloads/" + apk.getKey(),
                "size", (long) apk.getValue().length,
                "sha256", sha256(apk.getValue())));
        }
        return Json.map(
            "schemaVersion", 1L,
            "packageName", PACKAGE,
            "versionCode", versionCode,
            "versionName", versionName,
            "minSdk", (long) minSdk,
            "notes", notes,
            "artifacts", artifacts);
    }

    private static List<String> abisOf(byte[] apk) {
        List<String> found = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(apk))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Matcher matcher = NATIVE_CORE.matcher(entry.getName());
                if (matcher.matches()) found.add(matcher.group(1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
