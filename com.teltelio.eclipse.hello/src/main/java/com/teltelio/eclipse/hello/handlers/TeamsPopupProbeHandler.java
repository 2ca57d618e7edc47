/*
 * Runs a bundled PowerShell script on Windows and shows its filtered output. execute checks the
 * platform, explains the test and schedules a background Job. The job calls probe, which copies
 * the script to a temp file, runs it with a 55-second limit and caps its output. It passes only
 * output of a strict shape through safeReport. The result string returns to the UI thread through
 * asyncExec.
 */
package com.teltelio.eclipse.hello.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public final class TeamsPopupProbeHandler extends AbstractHandler {
    /**
     * This is the byte cap on the script's output. probe reads one byte more than this, so 12,001
     * bytes read means the output was too large and is discarded.
     */
    private static final int MAX_OUTPUT = 12_000;

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        final Shell shell = HandlerUtil.getActiveShell(event);
        final String operatingSystem = System.getProperty("os.name", "");
        // If os.name is missing, the default "" fails the check and gets the "Windows only"
        // message.
        if (!operatingSystem.toLowerCase(Locale.ROOT).contains("windows")) {
            MessageDialog.openInformation(shell, "OJE Teams-Popup-Test",
                    "Dieser Test ist nur unter Windows verfuegbar.");
            return null;
        }
        MessageDialog.openInformation(shell, "OJE Teams-Popup-Test",
                "Der lokale Test laeuft jetzt 45 Sekunden. Bitte in dieser Zeit zuerst eine Testnachricht "
                        + "und dann einen Testanruf in Teams ausloesen lassen. Es werden keine Namen, "
                        + "Nachrichtentexte oder Daten gesendet.");
        final Display display = shell.getDisplay();
        final Job job = new Job("OJE Teams-Popup-Test") {
            @Override
            protected IStatus run(final IProgressMonitor monitor) {
                // probe runs on the job's worker thread, so the UI thread stays free during the
                // script's run.
                final String result = probe();
                // The display is checked both before and inside asyncExec because the workbench
                // may close during the run. A disposed shell falls back to a null parent.
                if (!display.isDisposed()) {
                    display.asyncExec(() -> {
                        if (!display.isDisposed()) {
                            MessageDialog.openInformation(shell.isDisposed() ? null : shell,
                                    "OJE Teams-Popup-Test", result);
                        }
                    });
                }
                return Status.OK_STATUS;
            }
        };
        // Marking the job as a user job lets the platform show its progress to the user.
        job.setUser(true);
        job.schedule();
        return null;
    }

    /**
     * This method never throws a checked exception. Every path, including missing resource,
     * missing PowerShell, timeout, oversize output and failure, returns a message string for the
     * dialog.
     */
    private static String probe() {
        Path script = null;
        Path outputFile = null;
        Process process = null;
        try (InputStream source = TeamsPopupProbeHandler.class.getResourceAsStream("/teams-popup-probe.ps1")) {
            if (source == null) {
                return "Das Testskript fehlt im installierten Plug-in.";
            }
            // The resource is copied to a real file because PowerShell's -File option needs a
            // path. The finally block deletes the files on every path.
            script = Files.createTempFile("oje-teams-probe-", ".ps1");
            Files.copy(source, script, StandardCopyOption.REPLACE_EXISTING);
            // The PowerShell path is built from SystemRoot as an absolute path rather than looked
            // up on PATH. A missing or blank variable ends the test early.
            final String systemRoot = System.getenv("SystemRoot");
            if (systemRoot == null || systemRoot.isBlank()) {
                return "Windows PowerShell wurde nicht gefunden.";
            }
            final Path powershell = Path.of(systemRoot, "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
            if (!Files.isRegularFile(powershell)) {
                return "Windows PowerShell wurde nicht gefunden.";
            }
            // Merging stderr into stdout means the output cap and safeReport filtering cover error
            // text too. The output goes to a file, so the script never blocks on a full pipe.
            outputFile = Files.createTempFile("oje-teams-probe-", ".txt");
            process = new ProcessBuilder(powershell.toString(), "-NoProfile", "-NonInteractive",
                    "-File", script.toString())
                    .redirectErrorStream(true)
                    .redirectOutput(outputFile.toFile())
                    .start();
            // The 55-second limit leaves a 10-second margin over the script's announced 45-second
            // run.
            final boolean finished = process.waitFor(55, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return "Der Test wurde nach 55 Sekunden beendet (Zeitlimit).";
            }
            final byte[] output;
            try (InputStream written = Files.newInputStream(outputFile)) {
                output = written.readNBytes(MAX_OUTPUT + 1);
            }
            if (output.length > MAX_OUTPUT) {
                return "Die Testausgabe war zu gross und wurde verworfen.";
            }
            final String report = new String(output, StandardCharsets.UTF_8).trim();
            // Even on a non-zero exit, the output still goes through safeReport, so raw text is
            // never shown.
            if (process.exitValue() != 0) {
                return "Der lokale Test konnte nicht ausgefuehrt werden. "
                        + "Bitte nur die folgende Statusmeldung senden:\n\n" + safeReport(report);
            }
            return "Lokaler Windows-Test, keine Daten gesendet. Bitte diese Ausgabe ueber die geschuetzte "
                    + "Befehlsseite senden:\n\n" + safeReport(report);
        } catch (final IOException | InterruptedException exception) {
            // The interrupt flag is restored so the job's thread still sees the interruption after
            // this method returns a message.
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return "Der lokale Test konnte nicht gestartet oder abgeschlossen werden. "
                    + "Bitte keine Teams-Inhalte senden.";
        } finally {
            // This kills a process that is still running when an exception leaves the try block
            // early.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
            if (script != null) {
                try {
                    Files.deleteIfExists(script);
                    if (outputFile != null) {
                        Files.deleteIfExists(outputFile);
                    }
                } catch (final IOException ignored) {
                    // Best-effort cleanup of the temporary files.
                }
            }
        }
    }

    /**
     * The report is returned only if the whole text matches the expected shape; anything else is
     * replaced with a fixed sentence. The pattern allows a start line, zero or more WINDOW lines
     * of numbers and True/False flags, and a finish line with a count. For example, "PROBE started
     * duration=45s", a newline, then "PROBE finished windows=0" passes. The earlier trim matters
     * because the pattern allows no trailing line break.
     */
    private static String safeReport(final String report) {
        if (report.matches("(?s)PROBE started duration=45s\\R"
                + "(?:WINDOW seconds=\\d+ buttons=\\d+ accept=(True|False) decline=(True|False) reply=(True|False)\\R)*"
                + "PROBE finished windows=\\d+")) {
            return report;
        }
        // The unavailable marker is accepted anywhere in the text, but only this fixed message is
        // shown, never the surrounding output.
        if (report.contains("PROBE unavailable:")) {
            return "Windows UI Automation ist nicht verfuegbar.";
        }
        return "PowerShell oder eine Richtlinie hat den Test blockiert (keine Rohdaten angezeigt).";
    }
}
