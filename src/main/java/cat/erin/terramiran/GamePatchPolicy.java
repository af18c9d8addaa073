/*
 * Holds the static checks GamePatchManager applies to signed listings: limits, path and file-entry
 * rules, ECDSA signature verification and the sequence rule. Each check throws a message for the
 * user and returns nothing on success.
 */
package cat.erin.terramiran;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class GamePatchPolicy {
    static final String ORIGIN = "https://downloads.example/android/game/";
    static final int RUNTIME = 1;
    /**
     * Limits are 256 files, 16 MiB per file and 64 MiB in all.
     */
    static final int MAX_FILES = 256;
    static final long MAX_FILE = 16L * 1024 * 1024;
    static final long MAX_TOTAL = 64L * 1024 * 1024;

    static void path(String value) throws Exception {
        // A path must start with a letter, digit, _ or -, end in a listed lowercase extension, and
        // contain no "..", "//" or "/."; so "img/../x.js", "a/.b.js" and "x.JS" all fail. Reserved
        // names cannot replace the stored signed listing or the Capacitor config files.
        if (value == null || value.length() > 180
            || !value.matches("[A-Za-z0-9_-][A-Za-z0-9_./-]*\\.(html|js|css|json|png|jpg|jpeg|webp|gif|svg|mp3|ogg|wav|mp4|webm|woff|woff2|ttf|txt)")
            || value.contains("..") || value.contains("//") || value.contains("/.")
            || value.equals("signed-manifest.json") || value.equals("capacitor.config.json") || value.equals("capacitor.plugins.json")) {
            throw new Exception("Invalid game update path.");
        }
    }

    static void file(String path, long size, String sha256) throws Exception {
        path(path);
        // A size of 0 is allowed; the hash must be 64 lowercase hex characters.
        if (size < 0 || size > MAX_FILE || sha256 == null || !sha256.matches("[a-f0-9]{64}")) {
            throw new Exception("Invalid game update file.");
        }
    }

    static void verify(byte[] payload, byte[] signature, byte[] publicKey) throws Exception {
        // The key is read as X.509-encoded EC public key bytes, and the signature is SHA-256 with
        // ECDSA over the payload bytes.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key); verifier.update(payload);
        if (!verifier.verify(signature)) throw new Exception("Game update signature is invalid.");
    }

    static void sequence(long remote, long highest, String revision, String blocked) throws Exception {
        // A listing equal to highest passes, so with highest 8 a listing of 8 is accepted and 7 is
        // refused; a blocked revision is refused whatever its sequence.
        if (remote < 1 || remote < highest) throw new Exception("Outdated game update listing.");
        if (revision.equals(blocked)) throw new Exception("This game update failed to start; waiting for a corrected update.");
    }

    private GamePatchPolicy() {}
}
