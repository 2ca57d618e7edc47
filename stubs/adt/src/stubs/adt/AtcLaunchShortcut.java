/*
 * Stand-in for the ATC launch shortcut of SAP's ABAP Development Tools, which cannot be had here.
 * Launching it on an editor schedules an ATC job that puts a warning finding, with its line and a
 * long-text detail, on each line of the editor's file that contains "SELECT *".
 */
package stubs.adt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

public final class AtcLaunchShortcut implements ILaunchShortcut {
    private static final String FINDING = "stubs.adt.atcFinding";

    @Override
    public void launch(ISelection selection, String mode) {
        // ATC runs are started from an editor only.
    }

    @Override
    public void launch(IEditorPart editor, String mode) {
        final IFile file = editor.getEditorInput().getAdapter(IFile.class);
        final Job job = Job.create("ATC-Lauf (ABAP Test Cockpit): " + file.getName(), (ICoreRunnable) monitor -> {
            file.deleteMarkers(FINDING, false, IResource.DEPTH_ZERO);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(file.getContents(), file.getCharset()))) {
                int line = 0;
                for (String text = reader.readLine(); text != null; text = reader.readLine()) {
                    line++;
                    if (!text.contains("SELECT *")) {
                        continue;
                    }
                    final IMarker marker = file.createMarker(FINDING);
                    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                    marker.setAttribute(IMarker.LINE_NUMBER, line);
                    marker.setAttribute(IMarker.MESSAGE, "SELECT * liest alle Felder");
                    marker.setAttribute("longText", "Zeile " + line + ": nur die benoetigten Felder lesen.");
                }
            } catch (IOException error) {
                throw new CoreException(Status.error(error.getMessage(), error));
            }
        });
        job.setRule(file);
        job.schedule();
    }
}
