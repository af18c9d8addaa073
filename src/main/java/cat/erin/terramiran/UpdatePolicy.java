/*
 * Checks update metadata before use. The version code, size and SHA-256 text must fall within
 * fixed limits. The download address must be an https URL on one fixed host, with no port,
 * credentials, query or fragment, and a path of the form /android/releases/<name>.apk. isPlay
 * tells whether a given installer name is the Play Store package.
 */
package cat.erin.terramiran;

import java.net.URI;

public final class UpdatePolicy {
    public static final String MANIFEST = "https://dl.updates.example/android/updates/stable/manifest.json";
    public static final long MAX_APK = 128L * 1024 * 1024;

    public static boolean isPlay(String installer) {
        // Comparing from the constant side makes a null installer return false.
        return "com.android.vending".equals(installer);
    }

    public static void validate(long code, long size, String sha256, String raw) throws Exception {
        // The hash must be exactly 64 lowercase hex characters, so uppercase digests are rejected.
        if (code < 1 || code > 2_100_000_000L || size < 1024 || size > MAX_APK || sha256 == null || !sha256.matches("[a-f0-9]{64}")) {
            throw new Exception("Invalid update metadata.");
        }
        // A malformed address throws URISyntaxException here.
        URI url = new URI(raw);
        // getRawPath is null for opaque URIs, and the null check stops a NullPointerException.
        boolean trustedPath = url.getRawPath() != null && url.getRawPath().matches("/android/releases/[A-Za-z0-9_-]+\\.apk");
        if (!"https".equals(url.getScheme()) || !"dl.updates.example".equals(url.getHost()) ||
                url.getPort() != -1 || url.getUserInfo() != null || url.getRawQuery() != null ||
                url.getRawFragment() != null || !trustedPath) {
            throw new Exception("Invalid update download address.");
        }
    }

    private UpdatePolicy() {}
}
