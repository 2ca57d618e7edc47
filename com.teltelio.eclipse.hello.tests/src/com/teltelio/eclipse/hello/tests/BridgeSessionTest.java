/*
 * The bridge jobs against the stand-in of stubs/bridge, in the order a user meets them: the crypto
 * test, pairing and the read session with its modes, the control view, then the session's requests,
 * proposals, links and ATC runs.
 */
package com.teltelio.eclipse.hello.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltelio.eclipse.hello.bridge.BridgeClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobFunction;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BridgeSessionTest {
    private static final BridgeClient BRIDGE = BridgeClient.get();

    private static String title() {
        return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getText();
    }

    private static List<String> command(String suffix, int... buttons) throws Exception {
        Ui.settle(300);
        final List<String> texts = buttons.length == 0 ? List.of() : Ui.answer(buttons);
        Ui.command(suffix);
        Ui.waitUntil(() -> texts.size() == buttons.length, 10_000);
        return texts;
    }

    private static String pair() throws Exception {
        final String code = Operator.field(command("pairBridge", Ui.OK).get(0), "Kopplungscode: ([0-9]{8})\n");
        assertNotNull(code);
        return code;
    }

    private static void startSession() throws Exception {
        command("startBridge", Ui.OK, Ui.OK);
        assertTrue(BRIDGE.isActive());
    }

    /** Queues a request and holds the UI thread until the poll thread waits on it, so the next lines share one poll. */
    private static void holdPoll() throws Exception {
        Operator.post("/queue", "request", "problems");
        Thread.sleep(3000);
    }

    private static String editorId(String title) throws Exception {
        return Operator.field(Operator.ask("list"), "\"id\":\"([a-f0-9]{32})\",\"title\":\"" + title + "\"");
    }

    @Test
    @Order(1)
    void cryptoTestEnvelopeDecryptsToTheTestPayloadWithTheShownId() throws Exception {
        final String id = Operator.field(command("cryptoTest", Ui.OK).get(0), "Test-ID: ([0-9a-f-]{36})");
        final Clipboard clipboard = new Clipboard(Display.getCurrent());
        final String envelope = (String) clipboard.getContents(TextTransfer.getInstance());
        clipboard.dispose();
        assertEquals("OJE-CRYPTO-TEST/v1:" + id, Operator.post("/decrypt", "envelope", envelope));
    }

    @Test
    @Order(2)
    void sessionStartsOnlyAfterThePairingCodeIsConfirmed() throws Exception {
        assertTrue(command("toggleDirectApply", Ui.OK).get(0).contains("Bitte zuerst den Codex-Lesezugriff starten."));
        assertTrue(command("toggleConfirmations", Ui.OK).get(0).contains("Bitte zuerst den Codex-Lesezugriff starten."));
        final String code = pair();
        assertTrue(command("startBridge", Ui.OK, Ui.OK).get(1).contains("Geraet noch nicht gekoppelt."));
        assertFalse(BRIDGE.isActive());
        Operator.post("/confirm", "code", code);
        assertTrue(command("startBridge", Ui.CANCEL).get(0).contains("Empfaenger-Schluessel SHA-256: "
            + BridgeClient.recipientFingerprint()));
        assertFalse(BRIDGE.isActive());
        startSession();
        assertTrue(title().endsWith(" [Bridge Codex: LESEN AKTIV]"));
    }

    @Test
    @Order(3)
    void modesSwitchBothWaysWithTheirTitleMarks() throws Exception {
        command("toggleDirectApply", Ui.OK, Ui.OK);
        assertTrue(BRIDGE.directlyApplies());
        assertTrue(title().endsWith("LESEN AKTIV] [DIREKTUEBERNAHME AKTIV]"));
        command("toggleConfirmations", Ui.OK, Ui.OK);
        assertTrue(BRIDGE.skipsConfirmations());
        assertTrue(title().endsWith("LESEN AKTIV] [LINKS/VORSCHLAG OHNE FRAGE] [DIREKTUEBERNAHME AKTIV]"));
        command("toggleDirectApply", Ui.OK);
        command("toggleConfirmations", Ui.OK);
        assertFalse(BRIDGE.directlyApplies() || BRIDGE.skipsConfirmations());
        assertTrue(title().endsWith(" [Bridge Codex: LESEN AKTIV]"));
    }

    @Test
    @Order(4)
    void stopEndsTheSessionAndTellsTheBridge() throws Exception {
        holdPoll();
        BRIDGE.stop();
        BRIDGE.start();
        assertTrue(Operator.ask("list").contains("\"kind\":\"list\""), "the late stop notice ended the new session");
        command("stopBridge", Ui.OK);
        assertFalse(BRIDGE.isActive());
        assertFalse(title().contains("LESEN AKTIV"));
        Operator.await("session stop ");
    }

    @Test
    @Order(5)
    void controlViewPairsStartsAndStops() throws Exception {
        command("settings");
        final Shell shell = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
        Ui.click(shell, "Neuen Kopplungscode erzeugen");
        final Text code = Ui.find(shell, Text.class, text -> text.getText().matches("[0-9]{8}"));
        Operator.post("/confirm", "code", code.getText());
        final Button consent = Ui.find(shell, Button.class, button -> button.getText().startsWith("Ich gebe diesen"));
        consent.setSelection(true);
        consent.notifyListeners(SWT.Selection, null);
        Ui.click(shell, "Lesezugriff starten");
        Ui.find(shell, Button.class, button -> button.getText().equals("Lesezugriff stoppen") && button.isEnabled())
            .notifyListeners(SWT.Selection, null);
        assertFalse(BRIDGE.isActive());

        consent.setSelection(true);
        consent.notifyListeners(SWT.Selection, null);
        Ui.click(shell, "Lesezugriff starten");
        Thread.sleep(500);
        Ui.answer(Ui.OK);
        Ui.command("stopBridge");
        assertFalse(BRIDGE.isActive(), "the menu's stop waited for the view's start");
    }

    @Test
    @Order(6)
    void listReadAndProblemsAnswerForTheWorkspace() throws Exception {
        startSession();
        Ui.page().closeAllEditors(false);
        Ui.open(Ui.file("lesen/a.txt", "REPORT za.\n"));
        final ITextEditor second = Ui.open(Ui.file("lesen/b.txt", "REPORT zb.\n"));
        second.getDocumentProvider().getDocument(second.getEditorInput()).set("REPORT zb. \"geaendert\n");
        final String list = Operator.ask("list");
        assertTrue(list.contains("\"title\":\"a.txt\",\"dirty\":false"), list);
        assertTrue(list.contains("\"title\":\"b.txt\",\"dirty\":true"), list);
        final String read = Operator.ask("read " + editorId("b.txt"));
        assertTrue(read.contains("\"dirty\":true,\"sha256\":\"" + sha256("REPORT zb. \"geaendert\n")
            + "\",\"text\":\"REPORT zb. \\\"geaendert\\n\"}"), read);
        assertTrue(Operator.ask("read 0123456789abcdef0123456789abcdef").contains("\"error\":\"editor_closed_or_unreadable\""));

        ResourcesPlugin.getWorkspace().getRoot().deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
        final IFile file = Ui.file("lesen/a.txt", "REPORT za.\n");
        for (int severity : new int[] { IMarker.SEVERITY_ERROR, IMarker.SEVERITY_ERROR, IMarker.SEVERITY_WARNING,
                IMarker.SEVERITY_INFO }) {
            file.createMarker(IMarker.PROBLEM).setAttribute(IMarker.SEVERITY, severity);
        }
        file.createMarker(IMarker.PROBLEM).setAttribute(IMarker.MESSAGE, "ohne Schweregrad");
        assertTrue(Operator.ask("problems").contains("\"errors\":2,\"warnings\":1,\"infos\":2,"));
        file.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
    }

    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String propose(String mode, String editor, String suggestion, String age) throws Exception {
        return Operator.post("/proposal", "mode", mode, "editor", editor, "summary", "Kommentar ergaenzt",
            "suggestion", suggestion, "age", age);
    }

    @Test
    @Order(7)
    void proposalOpensTheReviewWindowAndApplyFillsTheBuffer() throws Exception {
        Ui.page().closeAllEditors(false);
        final ITextEditor editor = Ui.open(Ui.file("lesen/a.txt", "REPORT za.\n"));
        final String id = editorId("a.txt");
        Operator.ask("read " + id);
        final String request = propose("P", id, "REPORT za.\n* Vorschlag\n", "0");
        assertEquals("displayed", Operator.await("delivery " + request + " "));
        final Shell review = Ui.find(null, Shell.class, shell -> shell.getText().equals("Bridge.example Vorschlag: a.txt"));
        final List<String> sides = List.of(Ui.find(review, StyledText.class, text -> !text.getEditable()).getText(),
            Ui.find(review, StyledText.class, StyledText::getEditable).getText());
        assertEquals(List.of("REPORT za.\n", "REPORT za.\n* Vorschlag\n"), sides);
        final List<String> confirm = Ui.answer(Ui.OK);
        Ui.click(review, "In offenen Editor uebernehmen");
        assertTrue(confirm.get(0).contains("Den rechten Text in den offenen Eclipse-Editor uebernehmen?"));
        assertTrue(review.isDisposed());
        assertEquals("REPORT za.\n* Vorschlag\n", editor.getDocumentProvider().getDocument(editor.getEditorInput()).get());
        assertTrue(editor.isDirty());

        Operator.post("/repeat", "id", request);
        Ui.settle(5000);
        assertEquals(1, Operator.state().split("delivery " + request).length - 1);
        for (Shell shell : Display.getCurrent().getShells()) {
            if (shell.getText().startsWith("Bridge.example Vorschlag")) {
                throw new AssertionError("Ein wiederholter Vorschlag wurde erneut angezeigt.");
            }
        }
    }

    @Test
    @Order(8)
    void directProposalsFollowTheModeAndRefuseChangedOrStalePayloads() throws Exception {
        Ui.page().closeAllEditors(false);
        final ITextEditor editor = Ui.open(Ui.file("lesen/a.txt", "REPORT za.\n"));
        final String id = editorId("a.txt");
        Operator.ask("read " + id);
        assertEquals("direct_apply_disabled", Operator.await("delivery " + propose("A", id, "REPORT direkt.\n", "0") + " "));
        command("toggleDirectApply", Ui.OK, Ui.OK);
        assertEquals("applied_to_buffer", Operator.await("delivery " + propose("A", id, "REPORT direkt.\n", "0") + " "));
        assertEquals("REPORT direkt.\n", editor.getDocumentProvider().getDocument(editor.getEditorInput()).get());
        command("toggleDirectApply", Ui.OK);
        Operator.ask("read " + id);
        final List<String> warning = Ui.answer(Ui.OK);
        editor.getDocumentProvider().getDocument(editor.getEditorInput()).set("REPORT selbst geaendert.\n");
        assertEquals("editor_changed", Operator.await("delivery " + propose("P", id, "REPORT x.\n", "0") + " "));
        Ui.waitUntil(() -> warning.size() == 1, 10_000);
        Operator.ask("read " + id);
        assertEquals("invalid_payload", Operator.await("delivery " + propose("P", id, "REPORT x.\n", "300") + " "));
    }

    @Test
    @Order(9)
    void linksReachTheAdtHandlerAndAreAcknowledged() throws Exception {
        final Path log = Path.of(System.getenv("ADT_LINK_LOG"));
        final String link = "adt://A4H/sap/bc/adt/programs/programs/zdemo";
        final List<String> confirm = Ui.answer(Ui.OK);
        Operator.await("ack " + Operator.post("/link", "link", link));
        Ui.waitUntil(() -> confirm.size() == 1, 10_000);
        assertTrue(confirm.get(0).contains("System: A4H\nLink: " + link));
        Ui.waitUntil(() -> lines(log).contains(link), 10_000);

        command("toggleConfirmations", Ui.OK, Ui.OK);
        Operator.await("ack " + Operator.post("/link", "link", link + "/source/main"));
        Ui.waitUntil(() -> lines(log).contains(link + "/source/main"), 10_000);
        command("toggleConfirmations", Ui.OK);

        final String outside = Operator.post("/link", "link", "adt://A4H/sap/public/bc/icf/logoff");
        Ui.settle(5000);
        assertFalse(Operator.state().contains("ack " + outside));
        assertFalse(lines(log).contains("adt://A4H/sap/public/bc/icf/logoff"));

        command("stopBridge", Ui.OK);
        startSession();
        holdPoll();
        Operator.post("/repeat", "id", outside);
        assertTrue(Operator.ask("list").contains("\"kind\":\"list\""), "a link sealed to the old session key held up the poll");
    }

    private static List<String> lines(Path file) {
        try {
            return Files.exists(file) ? Files.readAllLines(file) : List.of();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    @Test
    @Order(10)
    void atcRunReportsItsFindingsAndRefusesWhatItCannotRun() throws Exception {
        Ui.page().closeAllEditors(false);
        final ITextEditor plain = Ui.open(Ui.file("lesen/a.txt", "REPORT za.\n"));
        final ITextEditor adt = Ui.open(Ui.file("atc/.adt/zdemo.abap",
            "REPORT zdemo.\nSELECT * FROM mara INTO TABLE @DATA(a).\nWRITE 'x'.\nSELECT * FROM marc INTO TABLE @DATA(b).\n"));
        final String id = editorId("zdemo.abap");
        assertTrue(Operator.ask("atc-start " + editorId("a.txt")).contains("\"error\":\"not_an_adt_editor\""));
        assertTrue(Operator.ask("atc-status 0123456789abcdef0123456789abcdef0123").contains("atc_run_not_found_in_session"));

        List<String> confirm = Ui.answer(Ui.OK);
        final String run = Operator.field(Operator.ask("atc-start " + id), "\"runId\":\"([a-f0-9-]{36})\"");
        assertTrue(confirm.get(0).contains("ATC fuer zdemo.abap im SAP-System starten?"));
        assertTrue(Operator.ask("atc-start " + id).contains("\"error\":\"atc_run_already_active\""));
        assertTrue(Operator.ask("atc-status " + run).matches(".*\"status\":\"(starting|running)\"}"));
        Job.create("Patch-Verzeichnis aktualisieren", (IJobFunction) monitor -> Status.CANCEL_STATUS).schedule();
        Ui.waitUntil(() -> {
            try {
                return Operator.ask("atc-status " + run).contains("\"status\":\"job_finished\"");
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }, 60_000);
        final String results = Operator.ask("atc-results " + run);
        assertTrue(results.contains("\"status\":\"job_finished\",\"complete\":true"), results);
        assertTrue(results.contains("\"severity\":1,\"message\":\"SELECT * liest alle Felder\",\"resource\":\"/atc/.adt/zdemo.abap\",\"line\":2"), results);
        assertTrue(results.contains("\"line\":4"), results);
        assertTrue(results.contains("\"details\":{\"longText\":\"Zeile 2: nur die benoetigten Felder lesen.\"}"), results);

        confirm = Ui.answer(Ui.CANCEL);
        assertTrue(Operator.ask("atc-start " + id).contains("\"error\":\"denied\""));
        adt.getDocumentProvider().getDocument(adt.getEditorInput()).set("REPORT zdemo.\n");
        assertTrue(Operator.ask("atc-start " + id).contains("\"error\":\"unsaved_editor\""));
        adt.doRevertToSaved();
        plain.close(false);
    }
}
