/*
 * Shows one fixed information dialog over the active shell. It reads and changes no state and
 * always returns null, which makes it a minimal check that the installed handler is wired up.
 */
package com.teltelio.eclipse.hello.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public final class HelloHandler extends AbstractHandler {
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        MessageDialog.openInformation(HandlerUtil.getActiveShell(event),
                "OJE Eclipse Extension – Update-Test v1.0.1",
                "Update-Test v1.0.1: Diese Meldung stammt aus der neuen OJE Eclipse Extension.");
        return null;
    }
}
