/*
 * Builds a scrollable SWT panel that drives the shared BridgeClient: it requests a pairing code,
 * starts and stops a read session, toggles two per-session modes and fires local test commands.
 * Slow remote calls go through runRemote, which sets busy, runs the call in a background Job and
 * then returns to the UI thread to clear busy and show the outcome. Every state change ends in
 * refresh, which works out each control's enabled and checked state from bridge state plus busy. A
 * two-second timer also calls refresh, so the panel follows session changes made outside this
 * view.
 */
package com.teltelio.eclipse.hello.views;

import com.teltelio.eclipse.hello.bridge.BridgeClient;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;

/**
 * Minimal local control surface for the Codex read bridge.
 *
 * <p>Remote work starts only after an explicit button press. Buttons are
 * disabled while work is running, so a pairing code cannot be requested
 * again until the previous request has finished.</p>
 */
public final class BridgeControlView extends ViewPart {

    /** View identifier. */
    public static final String ID = "com.teltelio.eclipse.hello.views.control";
    /**
     * Only used by the button that opens the pairing page in the system browser.
     */
    private static final String PAIR_URL =
        "https://pairing.example/commands-eclipse-pair.html";

    /**
     * Every session query and change goes through this shared instance; the view keeps only the
     * busy and lastActive flags of its own.
     */
    private final BridgeClient bridge = BridgeClient.get();
    private Composite content;
    private Label sessionStatus;
    private Label feedback;
    private Text pairingCode;
    private Button pairButton;
    private Button copyCode;
    private Button consent;
    private Button startButton;
    private Button stopButton;
    private Button skipAcknowledgement;
    private Button skipMode;
    private Button directAcknowledgement;
    private Button directMode;
    /**
     * True from the start of runRemote until its UI-thread callback runs. While it is set, refresh
     * disables the pairing, consent, start, stop and mode controls, and runRemote ignores further
     * calls.
     */
    private boolean busy;
    /**
     * Active state seen by the previous refresh. A difference means a session began or ended, and
     * refresh then clears the consent and acknowledgement boxes.
     */
    private boolean lastActive;

    @Override
    public void createPartControl(Composite parent) {
        // Both directions expand, and the minimum size is set at the end, so narrow views scroll
        // instead of squeezing content below 560 pixels wide.
        final ScrolledComposite scroller = new ScrolledComposite(
            parent, SWT.V_SCROLL | SWT.H_SCROLL);
        scroller.setExpandHorizontal(true);
        scroller.setExpandVertical(true);
        content = new Composite(scroller, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 12;
        layout.marginHeight = 12;
        layout.verticalSpacing = 10;
        content.setLayout(layout);

        // The bundle lookup can return null, and the version text then falls back to a fixed word.
        final Bundle bundle = Platform.getBundle("com.teltelio.eclipse.hello");
        label(content, "Oje.me-Steuerung  |  Version "
            + (bundle == null ? "unbekannt" : bundle.getVersion()));
        // Starts empty and is filled by the refresh call at the end of this method.
        sessionStatus = label(content, "");
        feedback = label(content, "Bereit.");

        final Group pairing = group("Geraet koppeln");
        label(pairing, "Kopplung allein gibt keine Editorinhalte frei. Der "
            + "Code wird nur hier angezeigt.");
        pairButton = button(pairing, "Neuen Kopplungscode erzeugen", this::pair);
        pairingCode = new Text(pairing, SWT.BORDER | SWT.READ_ONLY);
        pairingCode.setLayoutData(fill());
        final Composite codeActions = row(pairing);
        copyCode = button(codeActions, "Code kopieren", this::copyCode);
        button(codeActions, "Kopplungsseite oeffnen",
            () -> Program.launch(PAIR_URL));

        final Group session = group("Codex-Lesezugriff");
        label(session, "Eine aktive Sitzung erlaubt Codex, aktuell und spaeter "
            + "geoeffnete Texteditoren aufzulisten und deren Inhalt auf Anfrage "
            + "zu lesen, auch ungespeicherte Aenderungen. Problem-Marker im "
            + "ganzen Workspace sind dann ohne Einzelabfrage lesbar.");
        label(session, "Codex kann verschluesselte Vorschlaege fuer zuvor "
            + "gelesene Editoren und ADT-Links senden. Ohne die unten "
            + "gesondert aktivierten Modi erfordern Links und Uebernahmen "
            + "lokale Bestaetigungen. Ein ATC-Lauf braucht immer eine eigene "
            + "Freigabe. Kein automatisches SAP-Speichern oder Aktivieren.");
        label(session, "Die Sitzung endet beim Stoppen oder Schliessen von "
            + "Eclipse. Vor echtem Firmeninhalt Plug-in und Schluessel-"
            + "Fingerprints unabhaengig pruefen.");
        label(session, "Empfaenger-Schluessel SHA-256: "
            + BridgeClient.recipientFingerprint());
        label(session, "Server-Signatur-Schluessel SHA-256: "
            + BridgeClient.serverFingerprint());
        consent = check(session,
            "Ich gebe diesen Codex-Lesezugriff fuer die laufende Eclipse-Sitzung frei.");
        // Only refreshes, so the start button becomes enabled exactly when consent is ticked and
        // no session or remote call is running.
        consent.addListener(SWT.Selection, event -> refresh());
        final Composite sessionButtons = row(session);
        startButton = button(sessionButtons, "Lesezugriff starten", this::start);
        stopButton = button(sessionButtons, "Lesezugriff stoppen", this::stop);

        final Group modes = group("Sitzungsoptionen");
        label(modes, "Diese Optionen sind nur bei aktivem Lesezugriff "
            + "verfuegbar und werden beim Stoppen oder Eclipse-Neustart "
            + "zurueckgesetzt.");
        skipAcknowledgement = check(modes, "Ich verstehe: ADT-Links werden ohne "
            + "Nachfrage geoeffnet; nach meinem Uebernahme-Klick entfaellt die "
            + "zweite Frage.");
        // Unticking the acknowledgement also switches the skip mode off in the bridge. The refresh
        // after it then sees both false and disables skipMode, so the mode cannot stay on without
        // an acknowledgement.
        skipAcknowledgement.addListener(SWT.Selection, event -> {
            if (!skipAcknowledgement.getSelection()
                    && bridge.skipsConfirmations()) {
                bridge.setSkipConfirmations(false);
            }
            refresh();
        });
        skipMode = check(modes,
            "ADT-Links und manuelle Vorschlagsuebernahme ohne Einzel-Nachfrage");
        skipMode.addListener(SWT.Selection, event -> changeMode(skipMode, true));
        directAcknowledgement = check(modes, "Ich verstehe: Codex darf einen "
            + "zuvor gelesenen, unveraenderten Editorpuffer ohne Vorschau "
            + "ersetzen; SAP wird nicht gespeichert/aktiviert.");
        // Same rule as the skip acknowledgement above, applied to direct apply.
        directAcknowledgement.addListener(SWT.Selection, event -> {
            if (!directAcknowledgement.getSelection()
                    && bridge.directlyApplies()) {
                bridge.setDirectApply(false);
            }
            refresh();
        });
        directMode = check(modes,
            "Direkte Uebernahme in den Editorpuffer ohne Vorschau erlauben");
        directMode.addListener(SWT.Selection, event -> changeMode(directMode, false));
        label(modes, "Problems-Lesen: automatisch in der aktiven Sitzung. "
            + "ATC-Start: weiterhin mit gesonderter lokaler Freigabe.");

        final Group tests = group("Lokale Tests");
        label(tests, "Diese Tests zeigen ihr Ergebnis noch in einem Dialog; "
            + "sie senden keinen ABAP-Quelltext.");
        button(tests, "ABAP-Auswahl pruefen", () -> runCommand("checkSelection"));
        button(tests, "Verschluesselung mit Testtext pruefen", () -> runCommand("cryptoTest"));
        button(tests, "Teams-Popups pruefen", () -> runCommand("teamsPopupProbe"));
        button(tests, "Hello World", () -> runCommand("sayHello"));

        scroller.setContent(content);
        // Width is fixed at 560 and height follows from wrapping. It is recomputed on every resize
        // because wrapped label heights change.
        scroller.setMinSize(content.computeSize(560, SWT.DEFAULT));
        content.addListener(SWT.Resize, event ->
            scroller.setMinSize(content.computeSize(560, SWT.DEFAULT)));
        // Sets the initial control states, then starts the self-rescheduling timer loop.
        refresh();
        scheduleRefresh();
    }

    /**
     * Groups are always children of content and fill its width.
     */
    private Group group(String title) {
        final Group group = new Group(content, SWT.NONE);
        group.setText(title);
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(fill());
        return group;
    }

    /**
     * Returns a new GridData on each call because SWT layout data must not be shared between
     * controls.
     */
    private static GridData fill() {
        return new GridData(SWT.FILL, SWT.CENTER, true, false);
    }

    /**
     * SWT.WRAP with a 530-pixel width hint makes long texts wrap inside the 560-pixel minimum,
     * minus margins, instead of widening the panel.
     */
    private static Label label(Composite parent, String text) {
        final Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        final GridData data = fill();
        data.widthHint = 530;
        label.setLayoutData(data);
        return label;
    }

    /**
     * Two columns, so two buttons added to it sit side by side.
     */
    private static Composite row(Composite parent) {
        final Composite row = new Composite(parent, SWT.NONE);
        row.setLayout(new GridLayout(2, false));
        row.setLayoutData(fill());
        return row;
    }

    private static Button button(Composite parent, String text, Runnable action) {
        final Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, event -> action.run());
        return button;
    }

    /**
     * Adds no listener; callers attach their own selection handling.
     */
    private static Button check(Composite parent, String text) {
        final Button button = new Button(parent, SWT.CHECK | SWT.WRAP);
        button.setText(text);
        final GridData data = fill();
        data.widthHint = 530;
        button.setLayoutData(data);
        return button;
    }

    /**
     * The code from bridge::pair goes into the read-only field, and the refresh after success
     * enables the copy button.
     */
    private void pair() {
        runRemote("Kopplungscode wird erzeugt...", bridge::pair, code -> {
            pairingCode.setText(code);
            feedback.setText(
                "Code erzeugt. Bitte auf der Kopplungsseite bestaetigen.");
        });
    }

    private void start() {
        // Repeats the rule refresh applies to the start button, so start never runs without
        // consent or during an active session.
        if (!consent.getSelection() || bridge.isActive()) {
            return;
        }
        // Returns an empty string only because RemoteAction must yield a String; the success
        // callback ignores it.
        runRemote("Lesezugriff wird gestartet...", () -> {
            bridge.start();
            return "";
        }, response -> {
            // Consent is cleared after success, so a later session needs a fresh tick.
            consent.setSelection(false);
            feedback.setText("Lesezugriff aktiv.");
        });
    }

    /**
     * Runs directly on the UI thread, not through runRemote. The stop button is disabled while
     * busy, so this never overlaps a remote call.
     */
    private void stop() {
        bridge.stop();
        consent.setSelection(false);
        skipAcknowledgement.setSelection(false);
        directAcknowledgement.setSelection(false);
        feedback.setText("Lesezugriff beendet.");
        refresh();
    }

    /**
     * Pushes the checkbox's new state to the bridge. If the bridge throws, the message is shown,
     * and refresh then resets the box to the bridge's real value. Example: ticking directMode when
     * setDirectApply throws leaves directlyApplies false, so refresh unticks it.
     */
    private void changeMode(Button toggle, boolean skipConfirmations) {
        try {
            if (skipConfirmations) {
                bridge.setSkipConfirmations(toggle.getSelection());
            } else {
                bridge.setDirectApply(toggle.getSelection());
            }
            feedback.setText("Sitzungsoption aktualisiert.");
        } catch (Exception exception) {
            feedback.setText("Nicht geaendert: " + exception.getMessage());
        }
        refresh();
    }

    private void copyCode() {
        // An empty field means no code yet, and nothing is copied.
        if (pairingCode.getText().isEmpty()) {
            return;
        }
        final Clipboard clipboard = new Clipboard(content.getDisplay());
        try {
            clipboard.setContents(new Object[] { pairingCode.getText() },
                new Transfer[] { TextTransfer.getInstance() });
            feedback.setText("Kopplungscode kopiert.");
        } finally {
            // The clipboard holds native resources, so it is disposed even when setContents
            // throws.
            clipboard.dispose();
        }
    }

    /**
     * The full command id is the fixed prefix plus id, run with a null event. Any failure,
     * including an unknown command, shows in the feedback label.
     */
    private void runCommand(String id) {
        try {
            getSite().getService(IHandlerService.class)
                .executeCommand("com.teltelio.eclipse.hello.commands." + id, null);
        } catch (Exception exception) {
            feedback.setText("Test fehlgeschlagen: " + exception.getMessage());
        }
    }

    private void runRemote(String progress,
                           RemoteAction action,
                           RemoteSuccess success) {
        // Guards against a second call, for example a double click, before the first one's UI
        // callback has cleared busy.
        if (busy) {
            return;
        }
        busy = true;
        feedback.setText(progress);
        refresh();
        // Captured here on the UI thread because the Job body runs on a worker thread and can only
        // reach widgets through asyncExec.
        final Display display = content.getDisplay();
        new Job("Oje.me-Verbindung") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    final String result = action.run();
                    display.asyncExec(() -> {
                        // The view may be closed while the job runs. In that case busy is left set
                        // and no widget is touched.
                        if (content.isDisposed()) {
                            return;
                        }
                        busy = false;
                        success.accept(result);
                        refresh();
                    });
                } catch (Exception exception) {
                    display.asyncExec(() -> {
                        if (content.isDisposed()) {
                            return;
                        }
                        busy = false;
                        feedback.setText(
                            "Vorgang fehlgeschlagen: " + exception.getMessage());
                        refresh();
                    });
                }
                // Always reports OK, so failures show only in the feedback label and never in the
                // job status.
                return Status.OK_STATUS;
            }
        }.schedule();
    }

    private void refresh() {
        // The timer and async callbacks can fire after the view is disposed, and the null check
        // covers calls made before creation.
        if (content == null || content.isDisposed()) {
            return;
        }
        final boolean active = bridge.isActive();
        // When a session starts or ends, all ticks reset. A new session then needs fresh consent,
        // and the modes need fresh acknowledgements.
        if (active != lastActive) {
            consent.setSelection(false);
            skipAcknowledgement.setSelection(false);
            directAcknowledgement.setSelection(false);
            lastActive = active;
        }
        sessionStatus.setText(active
            ? "Codex-Lesezugriff: AKTIV"
            : "Codex-Lesezugriff: nicht aktiv");
        pairButton.setEnabled(!active && !busy);
        copyCode.setEnabled(!pairingCode.getText().isEmpty());
        consent.setEnabled(!active && !busy);
        startButton.setEnabled(!active && !busy && consent.getSelection());
        stopButton.setEnabled(active && !busy);
        skipAcknowledgement.setEnabled(active && !busy);
        // Mode boxes always mirror the bridge, not the last click.
        skipMode.setSelection(bridge.skipsConfirmations());
        // Enabled only when active, not busy, and either acknowledged or already on. Example:
        // active, acknowledgement unticked and skip off gives disabled; if the bridge already
        // skips, the box stays enabled so it can be switched off.
        skipMode.setEnabled(active && !busy
            && (skipAcknowledgement.getSelection()
                || bridge.skipsConfirmations()));
        directAcknowledgement.setEnabled(active && !busy);
        directMode.setSelection(bridge.directlyApplies());
        directMode.setEnabled(active && !busy
            && (directAcknowledgement.getSelection()
                || bridge.directlyApplies()));
        // Text lengths change, so the whole tree is laid out again to re-wrap labels.
        sessionStatus.getParent().layout(true, true);
    }

    private void scheduleRefresh() {
        final Display display = content.getDisplay();
        // timerExec fires only once. The callback reschedules itself every 2000 ms and stops once
        // content is disposed.
        display.timerExec(2000, () -> {
            if (content == null || content.isDisposed()) {
                return;
            }
            refresh();
            scheduleRefresh();
        });
    }

    @Override
    public void setFocus() {
        // Focus can be requested before the controls exist or after they are disposed.
        if (startButton != null && !startButton.isDisposed()) {
            startButton.setFocus();
        }
    }

    /**
     * Runs on the Job's worker thread; any exception's message is shown as a failure.
     */
    private interface RemoteAction {
        String run() throws Exception;
    }

    /**
     * Runs on the UI thread with the action's result, after busy has been cleared.
     */
    private interface RemoteSuccess {
        void accept(String result);
    }
}
