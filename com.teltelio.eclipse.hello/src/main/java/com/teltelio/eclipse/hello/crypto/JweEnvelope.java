/*
 * Encrypts a payload into a five-part dot-separated string. The parts are a fixed protected
 * header, a random AES-256 content key wrapped with RSA-OAEP using SHA-256, a 12-byte IV, the
 * AES-GCM ciphertext and the 16-byte tag, each in base64url without padding. The encoded header is
 * authenticated as additional data, and JweReader reverses the same layout.
 */
package com.teltelio.eclipse.hello.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class JweEnvelope {
    private static final byte[] PROTECTED_HEADER =
            "{\"alg\":\"RSA-OAEP-256\",\"enc\":\"A256GCM\"}".getBytes(StandardCharsets.US_ASCII);
    /**
     * The 1 MiB bound matches the error message below and the reader's plaintext limit.
     */
    private static final int MAX_PLAINTEXT_BYTES = 1024 * 1024;
    private static final int GCM_TAG_BYTES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private JweEnvelope() {}

    public static String encrypt(byte[] plaintext, PublicKey recipientKey) throws GeneralSecurityException {
        if (plaintext == null || plaintext.length == 0 || plaintext.length > MAX_PLAINTEXT_BYTES)
            throw new IllegalArgumentException("Plaintext must contain 1 to 1048576 bytes");
        // Keys under 3072 bits are rejected before any random bytes are drawn or ciphers are
        // created.
        if (!(recipientKey instanceof RSAPublicKey rsa) || rsa.getModulus().bitLength() < 3072)
            throw new IllegalArgumentException("Recipient must have an RSA key of at least 3072 bits");

        // A fresh key and IV are drawn on every call, so no key and IV pair is ever shared between
        // two messages.
        byte[] cek = new byte[32];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(cek);
        RANDOM.nextBytes(iv);
        try {
            String header = encode(PROTECTED_HEADER);
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, recipientKey, new OAEPParameterSpec(
                    "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            byte[] encryptedKey = rsaCipher.doFinal(cek);

            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
            // The additional data is the ASCII of the encoded header, not the raw JSON, so the
            // reader must authenticate the first part exactly as it was sent.
            gcm.updateAAD(header.getBytes(StandardCharsets.US_ASCII));
            byte[] encryptedWithTag = gcm.doFinal(plaintext);
            // doFinal appends the tag to the ciphertext. A 100-byte plaintext yields 116 bytes,
            // which are split into 100 ciphertext bytes and a 16-byte tag.
            int cipherLength = encryptedWithTag.length - GCM_TAG_BYTES;
            return header + "."
                    + encode(encryptedKey) + "."
                    + encode(iv) + "."
                    + encode(Arrays.copyOf(encryptedWithTag, cipherLength)) + "."
                    + encode(Arrays.copyOfRange(encryptedWithTag, cipherLength, encryptedWithTag.length));
        } finally {
            // The content key array is wiped on both success and failure.
            Arrays.fill(cek, (byte) 0);
        }
    }

    private static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
