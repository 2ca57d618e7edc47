/*
 * Accepts an RSA public key only when the PEM text is a single public key block whose decoded DER
 * bytes hash with SHA-256 to the given pin. The checks run from cheap text validation through the
 * digest comparison and only then to key parsing. A key under 3072 bits is refused even when the
 * pin matches.
 */
package com.teltelio.eclipse.hello.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

public final class PinnedRecipientKey {
    private static final String BEGIN = "-----BEGIN PUBLIC KEY-----";
    private static final String END = "-----END PUBLIC KEY-----";

    private PinnedRecipientKey() {}

    public static RSAPublicKey fromPem(String pem, String expectedSha256Hex) throws GeneralSecurityException {
        // The pin must be exactly 64 hex digits in either case, and parseHex accepts both.
        if (pem == null || expectedSha256Hex == null || !expectedSha256Hex.matches("[0-9a-fA-F]{64}"))
            throw new IllegalArgumentException("A public key and a 64-digit SHA-256 pin are required");
        // Surrounding whitespace is trimmed, but the text must then begin with BEGIN and end with
        // END, so other block types or extra text are rejected.
        String body = pem.trim();
        if (!body.startsWith(BEGIN) || !body.endsWith(END))
            throw new IllegalArgumentException("Expected one PEM SubjectPublicKeyInfo block");
        body = body.substring(BEGIN.length(), body.length() - END.length());
        // Line breaks inside the body are allowed, and the MIME decoder skips them.
        if (!body.matches("[A-Za-z0-9+/=\\s]+"))
            throw new IllegalArgumentException("Invalid PEM public key body");
        byte[] der;
        try {
            der = Base64.getMimeDecoder().decode(body.getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid PEM public key encoding", error);
        }
        // The size cap is applied to the decoded bytes.
        if (der.length > 8192) throw new IllegalArgumentException("Public key is too large");
        byte[] expected = HexFormat.of().parseHex(expectedSha256Hex);
        byte[] actual = MessageDigest.getInstance("SHA-256").digest(der);
        // isEqual compares the whole digest without stopping at the first differing byte.
        if (!MessageDigest.isEqual(expected, actual))
            throw new GeneralSecurityException("Recipient public key fingerprint mismatch");
        // Parsing happens only after the pin matched, so bytes that fail the pin never reach the
        // key factory.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        if (!(key instanceof RSAPublicKey rsa) || rsa.getModulus().bitLength() < 3072)
            throw new GeneralSecurityException("Recipient RSA key must be at least 3072 bits");
        return rsa;
    }
}
