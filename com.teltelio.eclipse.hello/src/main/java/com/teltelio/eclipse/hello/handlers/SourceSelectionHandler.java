/*
 * Reports how many characters are selected in the active text editor, without copying or sending
 * the text. An editor that neither is nor adapts to ITextEditor gets one message. A missing or
 * empty text selection gets another.
 */
package com.teltelio.eclipse.hello.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.ITextEditor;

public final class SourceSelectionHandler extends AbstractHandler {
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        final IEditorPart editor = HandlerUtil.getActiveEditor(event);
        // The editor is accepted if it implements ITextEditor itself or supplies one through
        // getAdapter. Multi-page editors usually need the adapter route. A null editor yields null
        // and the first message.
        final ITextEditor textEditor = editor instanceof ITextEditor direct
                ? direct
                : editor == null ? null : editor.getAdapter(ITextEditor.class);
        if (textEditor == null) {
            MessageDialog.openInformation(HandlerUtil.getActiveShell(event),
                    "OJE Quelltext-Auswahl", "Bitte zuerst einen ABAP-Quelltexteditor oeffnen.");
            return null;
        }
        final ISelectionProvider provider = textEditor.getSelectionProvider();
        // A null selection provider gives a null selection, which the next check treats as
        // "nothing selected".
        final ISelection selection = provider == null ? null : provider.getSelection();
        // A caret with no marked text has length 0 and is rejected the same way as a non-text
        // selection.
        if (!(selection instanceof ITextSelection selected) || selected.getLength() == 0) {
            MessageDialog.openInformation(HandlerUtil.getActiveShell(event),
                    "OJE Quelltext-Auswahl",
                    "Bitte Quelltext im Editor markieren. Ohne Markierung wird kein ganzes Objekt erfasst.");
            return null;
        }
        // editor is non-null here because a non-null textEditor comes only from a non-null editor.
        // Only the selection length is shown, never its text.
        MessageDialog.openInformation(HandlerUtil.getActiveShell(event),
                "OJE Quelltext-Auswahl – lokaler Test",
                "Editor: " + editor.getTitle() + "\nMarkiert: " + selected.getLength()
                        + " Zeichen\n\nEs wurde nichts kopiert, gespeichert oder uebertragen.");
        return null;
    }
}
