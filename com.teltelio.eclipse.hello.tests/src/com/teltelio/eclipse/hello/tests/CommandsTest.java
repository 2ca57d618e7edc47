/*
 * The local commands, each run through its command id as plugin.xml wires it, and the control view
 * with its four test buttons.
 */
package com.teltelio.eclipse.hello.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

class CommandsTest {
    @Test
    void sayHelloShowsItsDialog() throws Exception {
        final List<String> texts = Ui.answer(Ui.OK);
        Ui.command("sayHello");
        assertTrue(texts.get(0).contains("Update-Test v1.0.1: Diese Meldung stammt aus der neuen OJE Eclipse Extension."));
    }

    @Test
    void checkSelectionCountsSelectedCharacters() throws Exception {
        Ui.page().closeAllEditors(false);
        final List<String> texts = Ui.answer(Ui.OK, Ui.OK, Ui.OK);
        Ui.command("checkSelection");
        final ITextEditor editor = Ui.open(Ui.file("auswahl/quelle.txt", "REPORT zdemo.\nWRITE 'Hallo'.\n"));
        Ui.command("checkSelection");
        editor.getSelectionProvider().setSelection(new TextSelection(7, 5));
        Ui.command("checkSelection");
        assertTrue(texts.get(0).contains("Bitte zuerst einen ABAP-Quelltexteditor oeffnen."));
        assertTrue(texts.get(1).contains("Bitte Quelltext im Editor markieren."));
        assertTrue(texts.get(2).contains("Editor: quelle.txt\nMarkiert: 5 Zeichen"));
        Ui.page().closeAllEditors(false);
    }

    @Test
    void teamsPopupProbeIsWindowsOnly() throws Exception {
        final List<String> texts = Ui.answer(Ui.OK);
        Ui.command("teamsPopupProbe");
        assertTrue(texts.get(0).contains("Dieser Test ist nur unter Windows verfuegbar."));
    }

    @Test
    void settingsOpensTheControlViewWhoseTestButtonsRunTheirCommands() throws Exception {
        Ui.command("settings");
        final IViewPart view = Ui.page().findView("com.teltelio.eclipse.hello.views.control");
        final Composite root = view.getViewSite().getShell();
        assertTrue(text(root).contains("Oje.me-Steuerung  |  Version 1.0.1\n"));
        final List<String> texts = Ui.answer(Ui.OK, Ui.OK, Ui.OK, Ui.OK);
        for (String label : List.of("ABAP-Auswahl pruefen", "Verschluesselung mit Testtext pruefen",
                "Teams-Popups pruefen", "Hello World")) {
            Ui.click(root, label);
            Ui.settle(300);
        }
        assertEquals(4, texts.size());
        assertTrue(texts.get(0).contains("Bitte zuerst einen ABAP-Quelltexteditor oeffnen."));
        assertTrue(texts.get(1).contains("Test-ID: "));
        assertTrue(texts.get(2).contains("Dieser Test ist nur unter Windows verfuegbar."));
        assertTrue(texts.get(3).contains("Update-Test v1.0.1"));
    }

    static String text(Control control) {
        final StringBuilder text = new StringBuilder(control instanceof Label label ? label.getText() : "");
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                text.append('\n').append(text(child));
            }
        }
        return text.toString();
    }
}
