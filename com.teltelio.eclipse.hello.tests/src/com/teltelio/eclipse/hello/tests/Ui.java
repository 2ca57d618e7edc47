/*
 * Test helpers that act as the user would: run a command through the workbench's handler service,
 * answer the next message dialogs by pressing their buttons, and wait while the UI keeps running.
 */
package com.teltelio.eclipse.hello.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

final class Ui {
    static final int OK = 0;
    static final int CANCEL = 1;

    private Ui() {}

    static void command(String suffix) throws Exception {
        PlatformUI.getWorkbench().getService(IHandlerService.class)
            .executeCommand("com.teltelio.eclipse.hello.commands." + suffix, null);
    }

    /**
     * Answers the next message dialogs in turn, pressing the button with the given id in each, and
     * collects each dialog's title and text.
     */
    static List<String> answer(int... buttons) {
        final Display display = Display.getCurrent();
        final List<String> texts = new ArrayList<>();
        final Set<Shell> handled = new HashSet<>();
        final Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            for (Shell shell : display.getShells()) {
                if (!shell.isDisposed() && shell.isVisible() && shell.getData() instanceof MessageDialog
                        && handled.add(shell)) {
                    final StringBuilder text = new StringBuilder(shell.getText());
                    final int button = buttons[texts.size()];
                    texts.add(collect(shell, text, button));
                    break;
                }
            }
            if (texts.size() < buttons.length) {
                display.timerExec(50, poll[0]);
            }
        };
        display.timerExec(50, poll[0]);
        return texts;
    }

    private static String collect(Shell shell, StringBuilder text, int button) {
        Button press = null;
        final List<Control> controls = new ArrayList<>(List.of(shell.getChildren()));
        while (!controls.isEmpty()) {
            final Control control = controls.remove(0);
            if (control instanceof Label label) {
                text.append('\n').append(label.getText());
            } else if (control instanceof Button candidate && Integer.valueOf(button).equals(candidate.getData())) {
                press = candidate;
            } else if (control instanceof Composite composite) {
                controls.addAll(List.of(composite.getChildren()));
            }
        }
        final Button target = press;
        shell.getDisplay().asyncExec(() -> target.notifyListeners(SWT.Selection, null));
        return text.toString();
    }

    static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        final Display display = Display.getCurrent();
        final long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Zeitlimit erreicht");
            }
            if (!display.readAndDispatch()) {
                Thread.sleep(20);
            }
        }
    }

    static void settle(long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end, millis + 1000);
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    static IFile file(String path, String text) throws Exception {
        final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(path.substring(0, path.indexOf('/')));
        if (!project.exists()) {
            project.create(null);
        }
        project.open(null);
        final IFile file = project.getFile(path.substring(path.indexOf('/') + 1));
        if (file.getParent() instanceof IFolder folder && !folder.exists()) {
            folder.create(true, true, null);
        }
        final ByteArrayInputStream contents = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        if (file.exists()) {
            file.setContents(contents, true, false, null);
        } else {
            file.create(contents, true, null);
        }
        return file;
    }

    static ITextEditor open(IFile file) throws Exception {
        return (ITextEditor) IDE.openEditor(page(), file, "org.eclipse.ui.DefaultTextEditor");
    }

    static void click(Control root, String label) throws InterruptedException {
        find(root, Button.class, button -> button.getText().equals(label)).notifyListeners(SWT.Selection, null);
    }

    /** Finds the first control of the type under root (all shells for null) that the test accepts. */
    static <T extends Control> T find(Control root, Class<T> type, Predicate<T> test)
            throws InterruptedException {
        final Object[] found = new Object[1];
        Ui.waitUntil(() -> {
            for (Control control : root == null ? Display.getCurrent().getShells() : new Control[] { root }) {
                found[0] = search(control, type, test);
                if (found[0] != null) {
                    return true;
                }
            }
            return false;
        }, 30_000);
        return type.cast(found[0]);
    }

    private static <T extends Control> T search(Control control, Class<T> type, Predicate<T> test) {
        if (control.isDisposed()) {
            return null;
        }
        if (type.isInstance(control) && test.test(type.cast(control))) {
            return type.cast(control);
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                final T found = search(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
