/*
 * Routes several workbench commands to one bridge client by the suffix of the command id. These
 * commands open the control view, pair, start and stop a read session, and switch two session-only
 * modes on and off. Every branch reports its result in a dialog. Any exception from any branch,
 * including the guards that need an active session, ends in the single error dialog at the bottom,
 * so the method always returns null and never throws to the framework.
 */
package com.teltelio.eclipse.hello.handlers;

import com.teltelio.eclipse.hello.bridge.BridgeClient;
import com.teltelio.eclipse.hello.views.BridgeControlView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public final class BridgeHandler extends AbstractHandler {
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        // The client is obtained once, before the try block, and every branch below works on this
        // same instance.
        final BridgeClient bridge = BridgeClient.get();
        try {
            // Matching on the id's ending lets one handler class serve several command ids.
            // Exactly one branch runs, the first whose suffix matches. An id that ends in none of
            // the suffixes does nothing and falls through to return null.
            final String commandId = event.getCommand().getId();
            // The settings branch returns early and never touches the bridge, so opening the view
            // works whether or not a session exists.
            if (commandId.endsWith(".settings")) {
                HandlerUtil.getActiveWorkbenchWindow(event).getActivePage()
                        .showView(BridgeControlView.ID);
                return null;
            }
            if (commandId.endsWith(".pairBridge")) {
                // Pairing only yields a code to show the user. It does not start a session; the
                // dialog tells the user to start reading as a separate step.
                final String code = bridge.pair();
                MessageDialog.openInformation(HandlerUtil.getActiveShell(event),
                        "OJE Codex koppeln",
                        "Oeffne https://pairing.example/commands-eclipse-pair.html nach dem Access-Login.\n\n"
                                + "Kopplungscode: " + code + "\n\n"
                                + "Danach separat 'Codex-Lesezugriff starten' waehlen.");
            } else if (commandId.endsWith(".startBridge")) {
                // Starting is offered only while no session is active. A second start request just
                // reports that reading is already active.
                if (!bridge.isActive()) {
                    final boolean accepted = MessageDialog.openConfirm(HandlerUtil.getActiveShell(event),
                            "OJE Codex-Lesezugriff bis Eclipse-Ende freigeben?",
                            "Codex darf ALLE aktuell und spaeter geoeffneten Texteditoren auflisten und deren Inhalt "
                                    + "auf Anfrage lesen, auch ungespeicherte Aenderungen. Codex kann waehrend der "
                                    + "Sitzung verschluesselte Textvorschlaege fuer zuvor gelesene Editoren senden. "
                                    + "Vorschlaege erfordern normalerweise einen lokalen Uebernahme-Klick. Ein separater, "
                                    + "ausdruecklich aktivierbarer Sitzungsmodus erlaubt direkte Uebernahme ohne Vorschau. "
                                    + "Codex kann ADT-Objektlinks zum Oeffnen anbieten; normalerweise braucht jeder Link "
                                    + "eine eigene Bestaetigung. Der separat aktivierbare Sitzungsmodus laesst diese "
                                    + "Bestaetigung und die zweite Nachfrage bei der Vorschlagsuebernahme aus. Problem-"
                                    + "Marker aus dem gesamten Workspace sind waehrend dieser Lesesitzung ohne weitere "
                                    + "Einzelbestaetigung abrufbar, inklusive vorhandener Detailattribute. Ein ATC-Lauf "
                                    + "benoetigt dagegen eine eigene lokale Bestaetigung. Keine Binardateien, kein "
                                    + "automatisches SAP-Speichern oder Aktivieren.\n\n"
                                    + "Die Freigabe endet erst bei 'Codex-Lesezugriff stoppen' oder beim Schliessen von "
                                    + "Eclipse. Waehrenddessen steht LESEN AKTIV im Fenstertitel.\n\n"
                                    + "Empfaenger-Schluessel SHA-256: " + BridgeClient.recipientFingerprint() + "\n"
                                    + "Server-Signatur-Schluessel SHA-256: " + BridgeClient.serverFingerprint() + "\n\n"
                                    + "Fingerprints und Plug-in-Artefakt vor echtem Firmeninhalt unabhaengig pruefen. "
                                    + "Jetzt starten?");
                    // start() runs only after the user confirms. Cancelling leaves the bridge
                    // unchanged and shows no further dialog.
                    if (accepted) {
                        bridge.start();
                        MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "OJE Codex",
                                "Lesezugriff aktiv. Das Fenster zeigt [OJE Codex: LESEN AKTIV].");
                    }
                } else {
                    MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "OJE Codex",
                            "Lesezugriff ist bereits aktiv.");
                }
            } else if (commandId.endsWith(".stopBridge")) {
                // stop() is called without checking isActive, so a stop request on an inactive
                // bridge still shows the "ended" message unless stop throws.
                bridge.stop();
                MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "OJE Codex",
                        "Lesezugriff beendet.");
            } else if (commandId.endsWith(".toggleDirectApply")) {
                // Both session modes belong to a running session. Without one, this exception's
                // message reaches the user through the catch block's error dialog.
                if (!bridge.isActive()) {
                    throw new IllegalStateException("Bitte zuerst den Codex-Lesezugriff starten.");
                }
                // Switching the mode off takes effect immediately with no confirmation, while
                // switching it on requires the confirmation below. Only the more permissive
                // direction is gated.
                if (bridge.directlyApplies()) {
                    bridge.setDirectApply(false);
                    MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "OJE Codex",
                            "Direktuebernahme ausgeschaltet. Vorschlaege brauchen wieder die lokale Vorschau.");
                } else {
                    final boolean accepted = MessageDialog.openConfirm(HandlerUtil.getActiveShell(event),
                            "OJE Codex: Direktuebernahme fuer diese Sitzung einschalten?",
                            "Ein gesonderter Direktuebernahme-Aufruf von Codex ersetzt dann den gesamten Text eines "
                                    + "zuvor gelesenen, noch offenen und beschreibbaren Editors OHNE Vorschaufenster "
                                    + "oder weitere Nachfrage. Editor-ID und Ausgangspruefsumme werden vor jeder "
                                    + "Aenderung geprueft. Bereits von dir vorgenommene Aenderungen blockieren eine "
                                    + "veraltete Uebernahme. Eclipse speichert oder aktiviert den Code NICHT in SAP. "
                                    + "Normale Vorschlaege zeigen weiterhin die Vorschau.\n\n"
                                    + "Der Modus endet beim Stoppen des Lesezugriffs oder Eclipse-Neustart. Im "
                                    + "Fenstertitel steht dann 'DIREKTUEBERNAHME AKTIV'. "
                                    + "Jetzt einschalten?");
                    // If the user declines, direct apply stays off and no message follows.
                    if (accepted) {
                        bridge.setDirectApply(true);
                        MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "OJE Codex",
                                "Direktuebernahme fuer diese Sitzung aktiv. Speichern und Aktivieren in SAP bleiben "
                                        + "manuell.");
                    }
                }
            } else if (commandId.endsWith(".toggleConfirmations")) {
                if (!bridge.isActive()) {
                    throw new IllegalStateException("Bitte zuerst den Codex-Lesezugriff starten.");
                }
                // This uses the same asymmetric toggle as direct apply: turning confirmation
                // skipping off is immediate, and turning it on needs an explicit confirm.
                if (bridge.skipsConfirmations()) {
                    bridge.setSkipConfirmations(false);
                    MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "OJE Codex",
                            "Einzelbestaetigungen fuer ADT-Links und Vorschlagsuebernahme sind wieder aktiv.");
                } else {
                    final boolean accepted = MessageDialog.openConfirm(HandlerUtil.getActiveShell(event),
                            "OJE Codex: Nachfragen fuer diese Sitzung ausschalten?",
                            "ADT-Links von Codex werden dann ohne weitere Rueckfrage an den registrierten Linkhandler "
                                    + "uebergeben. Bei einem angezeigten Vorschlag genuegt der Klick auf 'In offenen "
                                    + "Editor uebernehmen'; die zweite Bestaetigung entfaellt. Vorschlaege werden NICHT "
                                    + "automatisch uebernommen, gespeichert oder in SAP aktiviert. Die Pruefung des "
                                    + "Editorstands bleibt aktiv.\n\n"
                                    + "Der Modus gilt nur fuer die laufende Lesesitzung und wird beim Stoppen oder Neustart "
                                    + "von Eclipse ausgeschaltet. Im Fenstertitel steht dann "
                                    + "'LINKS/VORSCHLAG OHNE FRAGE'. "
                                    + "Jetzt einschalten?");
                    // The mode changes only on acceptance. Cancelling keeps per-link and
                    // per-suggestion confirmations in force.
                    if (accepted) {
                        bridge.setSkipConfirmations(true);
                        MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "OJE Codex",
                                "Sitzungsmodus aktiv: ADT-Links ohne Nachfrage; Vorschlagsuebernahme nach lokalem "
                                        + "Klick ohne zweite Nachfrage.");
                    }
                }
            }
        } catch (final Exception exception) {
            // The error dialog shows only the exception's message text, not its type or stack.
            MessageDialog.openError(HandlerUtil.getActiveShell(event), "OJE Codex-Bruecke",
                    "Vorgang fehlgeschlagen: " + exception.getMessage());
        }
        return null;
    }
}
