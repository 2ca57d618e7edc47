/*
 * Opens strings in the layout JweEnvelope produces. It validates size, shape and the exact header,
 * unwraps the content key with RSA-OAEP SHA-256, then decrypts and authenticates the AES-GCM part
 * using the encoded header as additional data. Structural problems raise SecurityException, while
 * a wrong key or tag surfaces as the cipher's own exception.
 */
package com.teltelio.eclipse.hello.crypto;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class JweReader {
    private JweReader() {}

    public static byte[] decrypt(String compact, PrivateKey key) throws Exception {
        // The 2,000,000-character cap limits work before any splitting or decoding.
        if (compact == null || compact.length() > 2_000_000)
            throw new SecurityException("Invalid envelope size");
        // The limit -1 keeps trailing empty parts, so "a.b.c.d." yields five parts. The character
        // check below then rejects the empty last part instead of the split quietly yielding four.
        String[] parts = compact.split("\\.", -1);
        if (parts.length != 5) throw new SecurityException("Invalid envelope");
        // Each part must be non-empty base64url without padding, which also ensures the decoder
        // calls below never see "=" or foreign characters.
        for (String part : parts) if (!part.matches("[A-Za-z0-9_-]+"))
            throw new SecurityException("Invalid envelope");
        String header = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.US_ASCII);
        // The header is compared as exact text, so an equivalent header with reordered or extra
        // members is refused.
        if (!"{\"alg\":\"RSA-OAEP-256\",\"enc\":\"A256GCM\"}".equals(header))
            throw new SecurityException("Unsupported envelope");
        byte[] iv = Base64.getUrlDecoder().decode(parts[2]);
        byte[] tag = Base64.getUrlDecoder().decode(parts[4]);
        if (iv.length != 12 || tag.length != 16) throw new SecurityException("Invalid envelope parameters");

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, key, new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] cek = rsa.doFinal(Base64.getUrlDecoder().decode(parts[1]));
        try {
            // This check sits inside the try, so a wrongly sized key is still wiped.
            if (cek.length != 32) throw new SecurityException("Invalid content key");
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
            // Uses the received encoded header text, which is the same bytes the sender
            // authenticated.
            gcm.updateAAD(parts[0].getBytes(StandardCharsets.US_ASCII));
            byte[] encrypted = Base64.getUrlDecoder().decode(parts[3]);
            // The cipher expects the ciphertext followed by the tag as one input, so the two parts
            // are rejoined. doFinal throws if the tag does not verify and returns no partial
            // plaintext.
            byte[] combined = Arrays.copyOf(encrypted, encrypted.length + tag.length);
            System.arraycopy(tag, 0, combined, encrypted.length, tag.length);
            byte[] plaintext = gcm.doFinal(combined);
            if (plaintext.length > 1024 * 1024) throw new SecurityException("Proposal too large");
            return plaintext;
        } finally {
            Arrays.fill(cek, (byte) 0);
        }
    }
}
