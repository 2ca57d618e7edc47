/*
 * Tracks at most one ATC run started from an editor on a file whose path contains "/.adt/". start
 * checks the editor, asks the user to confirm, registers a job listener and then triggers the
 * matching launch shortcut asynchronously on the display thread. While the run exists, its
 * listener counts scheduled and finished jobs whose names look ATC-related, and status derives a
 * state string from those counts and timestamps. markers returns problem markers under the run
 * file's folder. Access to the run field is synchronized on this instance, and the counters are
 * guarded by the Run's own monitor.
 */
package com.teltelio.eclipse.hello.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

final class AtcRuns {
    /**
     * The only tracked run. It is null before the first start and after clear, and a new start
     * replaces it, so status and markers return null for any older id.
     */
    private Run run;

    synchronized void clear() {
        // Removing the listener stops the discarded run's counters from changing any further.
        if (run != null) Job.getJobManager().removeJobChangeListener(run.listener);
        run = null;
    }

    /**
     * Returns either the new run id or one of the fixed error codes. A run in "starting" or
     * "running" blocks a new one, while any terminal state, including "unknown", lets it be
     * replaced.
     */
    synchronized String start(IEditorPart editor) {
        if (run != null && !List.of("job_finished", "job_failed", "launch_failed", "unknown").contains(run.state()))
            return "atc_run_already_active";

        var input = editor.getEditorInput();
        if (!(input instanceof IFileEditorInput fileInput) || !fileInput.getFile().getFullPath().toString().contains("/.adt/"))
            return "not_an_adt_editor";
        if (editor.isDirty()) return "unsaved_editor";

        var shortcut = findShortcut();
        if (shortcut == null) return "atc_shortcut_unavailable";

        var display = Display.getDefault();
        // The dialog blocks while this object's lock is held, so concurrent status and markers
        // calls wait until the user answers.
        var approved = MessageDialog.openConfirm(
                display.getActiveShell(),
                "ATC-Lauf starten?",
                "ATC fuer " + editor.getTitle() + " im SAP-System starten? Es wird der vorhandene ADT-Befehl 'Run As / ABAP Test Cockpit' verwendet. Der Lauf kann im SAP-System Zeit und Ressourcen benoetigen.");
        if (!approved) return "denied";
        // The bridge is checked after confirmation, so a session that ended during the dialog
        // yields "session_stopped" instead of a launch.
        if (!BridgeClient.get().isActive()) return "session_stopped";

        clear();
        var current = new Run(fileInput.getFile());
        // The listener is registered before the launch is queued, so every ATC job the launch
        // schedules is counted from the first one.
        Job.getJobManager().addJobChangeListener(current.listener);
        run = current;
        try {
            var instance = shortcut.createExecutableExtension("class");
            if (!(instance instanceof ILaunchShortcut launcher)) {
                clear();
                return "atc_shortcut_invalid";
            }
            // The launch runs later on the display thread. If another start or clear replaced this
            // run in the meantime, the identity check drops the stale launch.
            display.asyncExec(() -> {
                synchronized (this) {
                    if (run != current) return;
                }
                try {
                    launcher.launch(editor, "run");
                } catch (RuntimeException e) {
                    // Only a RuntimeException thrown directly by launch marks the run here.
                    // Failures of the jobs it schedules are recorded by the listener instead.
                    synchronized (current) {
                        current.launchFailed = true;
                    }
                }
            });
            return current.id;
        } catch (CoreException | RuntimeException e) {
            clear();
            return "atc_launch_failed";
        }
    }

    synchronized String status(String runId) {
        return run != null && run.id.equals(runId) ? run.state() : null;
    }

    synchronized List<IMarker> markers(String runId) throws CoreException {
        if (run == null || !run.id.equals(runId)) return null;
        var result = new ArrayList<IMarker>();
        // The trailing slash limits matches to the parent folder's contents. For a parent
        // "/p/.adt/x" the prefix "/p/.adt/x/" matches markers on every file there and in
        // subfolders, but not on files in "/p/.adt/xy".
        var prefix = run.file.getParent().getFullPath().toString() + "/";
        // Every call scans all problem markers in the workspace, including subtypes.
        for (var marker : ResourcesPlugin.getWorkspace().getRoot()
                .findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
            if (marker.getResource().getFullPath().toString().startsWith(prefix)) result.add(marker);
        }
        return result;
    }

    /**
     * Returns the single launch shortcut whose label mentions ATC, or null when no shortcut or
     * more than one matches.
     */
    private static IConfigurationElement findShortcut() {
        IConfigurationElement result = null;
        for (var element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts")) {
            if (!"shortcut".equals(element.getName())) continue;
            var label = element.getAttribute("label");
            if (label == null || !namesAtc(label)) continue;
            // more than one matching shortcut is ambiguous
            if (result != null) return null;
            result = element;
        }
        return result;
    }

    /**
     * Any job whose name mentions ATC, regardless of who started it, counts toward the current run.
     */
    static boolean isAtcJob(IJobChangeEvent event) {
        return namesAtc(event.getJob().getName());
    }

    /**
     * Shared by shortcut labels and job names. The word-boundary pattern accepts a text such as
     * "Run ATC" but skips one where "atc" is only part of a longer word, such as "Patch".
     */
    private static boolean namesAtc(String text) {
        var normalized = text.toLowerCase(Locale.ROOT);
        return normalized.contains("abap test cockpit") || normalized.matches(".*\\batc\\b.*");
    }

    static final class Run {
        final String id = UUID.randomUUID().toString();
        final IFile file;
        final long started = System.currentTimeMillis();
        int scheduled;
        int finished;
        long lastFinished;
        boolean failed;
        boolean launchFailed;

        final JobChangeAdapter listener = new JobChangeAdapter() {
            @Override
            public void scheduled(IJobChangeEvent event) {
                if (!isAtcJob(event)) return;
                synchronized (Run.this) {
                    scheduled++;
                }
            }

            @Override
            public void done(IJobChangeEvent event) {
                if (!isAtcJob(event)) return;
                synchronized (Run.this) {
                    finished++;
                    lastFinished = System.currentTimeMillis();
                    // Any non-OK result, including cancellation, marks the run failed for good.
                    if (!event.getResult().isOK()) failed = true;
                }
            }
        };

        Run(IFile file) {
            this.file = file;
        }

        /**
         * Launch failure wins over job failure, which wins over completion and then running. With
         * no ATC job seen after more than 20 seconds, the state becomes "unknown". Example: with
         * scheduled 2, finished 2 and the last job done 3 seconds ago, the result is "running";
         * after 5 seconds it becomes "job_finished".
         */
        synchronized String state() {
            if (launchFailed) return "launch_failed";
            if (failed) return "job_failed";
            // finished only after all ATC jobs are done and no new one appeared for 5 seconds
            if (scheduled > 0 && finished >= scheduled && System.currentTimeMillis() - lastFinished >= 5000)
                return "job_finished";
            if (scheduled > 0) return "running";
            return System.currentTimeMillis() - started > 20_000 ? "unknown" : "starting";
        }
    }
}
