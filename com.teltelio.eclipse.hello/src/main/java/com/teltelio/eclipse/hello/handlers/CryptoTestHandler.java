/*
 * Encrypts a throwaway test string for a bundled public key and places the result on the clipboard
 * for the user to paste elsewhere. The key PEM is loaded from a classpath resource and passed with
 * a pinned SHA-256 hex value to PinnedRecipientKey.fromPem. The resulting key and payload go to
 * JweEnvelope.encrypt. No editor content is read, and every failure ends in one fixed error
 * dialog.
 */
package com.teltelio.eclipse.hello.handlers;

import com.teltelio.eclipse.hello.crypto.JweEnvelope;
import com.teltelio.eclipse.hello.crypto.PinnedRecipientKey;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.handlers.HandlerUtil;

public final class CryptoTestHandler extends AbstractHandler {
    /**
     * This is the expected SHA-256 hex value handed to PinnedRecipientKey.fromPem together with
     * the bundled PEM.
     */
    private static final String TEST_KEY_SHA256 =
            "72cd4b8c7d555422e464176dc245b81242d00954303fde49e1e4b859858a7d37";

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        // A fresh random id per run makes each envelope distinguishable. The same id appears in
        // the success dialog so the user can match it against the pasted result.
        final String testId = UUID.randomUUID().toString();
        // A missing resource becomes an IOException, so it takes the same error path as a read or
        // crypto failure. Try-with-resources closes the stream either way.
        try (InputStream resource = getClass().getResourceAsStream("/test-recipient-public.txt")) {
            if (resource == null) {
                throw new IOException("Test public key resource is missing");
            }
            final String keyPem = new String(resource.readAllBytes(), StandardCharsets.US_ASCII);
            // The payload is a fixed prefix plus the test id, for example "OJE-CRYPTO-TEST/v1:"
            // followed by a 36-character UUID.
            final byte[] payload = ("OJE-CRYPTO-TEST/v1:" + testId).getBytes(StandardCharsets.UTF_8);
            final String envelope = JweEnvelope.encrypt(payload, PinnedRecipientKey.fromPem(keyPem, TEST_KEY_SHA256));
            // The clipboard is created per call and disposed in finally, even when setContents
            // throws an SWTError.
            final Clipboard clipboard = new Clipboard(HandlerUtil.getActiveShell(event).getDisplay());
            try {
                clipboard.setContents(new Object[] { envelope }, new Transfer[] { TextTransfer.getInstance() });
            } finally {
                clipboard.dispose();
            }
            MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "OJE Verschluesselungstest",
                    "Test-ID: " + testId + "\n\n"
                            + "Ein verschluesselter Testtext wurde in die Zwischenablage kopiert. "
                            + "Es wurde kein Editorinhalt gelesen und nichts automatisch gesendet. "
                            + "Bitte auf der geschuetzten Befehlsseite einfuegen und absenden. "
                            + "Keine echten ABAP-Daten verwenden.");
        } catch (final IOException | GeneralSecurityException | SWTError exception) {
            // The message omits the exception's details. Runtime exceptions outside the three
            // caught types propagate to the framework instead of reaching this dialog.
            MessageDialog.openError(HandlerUtil.getActiveShell(event), "OJE Verschluesselungstest",
                    "Der Testtext konnte nicht sicher verschluesselt oder kopiert werden. Es wurde nichts gesendet.");
        }
        return null;
    }
}
