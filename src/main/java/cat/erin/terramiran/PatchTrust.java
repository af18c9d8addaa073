/*
 * Holds one Base64-encoded public key constant; the private constructor blocks instances.
 */
package cat.erin.terramiran;

final class PatchTrust {
    static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAESYlN1SxEgzRSwHuGP2nOTNb7nALgSSjY" +
            "3B5sbTbDfvKBa1ebcvcw2C60rK11SY0LIsmkMLgtXwmr05It9Vih5A==";

    private PatchTrust() {
    }
}
