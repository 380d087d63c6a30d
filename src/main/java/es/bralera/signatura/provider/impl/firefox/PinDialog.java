package es.bralera.signatura.provider.impl.firefox;

import es.bralera.signatura.impl.util.SigDebug;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Pide el PIN (contraseña maestra) del almacén de claves de un perfil del navegador.
 */
public class PinDialog {

	/**
	 * Muestra el diálogo del PIN. Sin pantalla (java.awt.headless) lo pide en la consola o, sin
	 * consola, lo lee como una línea de la entrada estándar.
	 * @param label el nombre del almacén
	 * @return el PIN, o null si el usuario cancela
	 */
	public static char[] getPIN(String label) {
		// Without a display no Swing dialog can be shown, so the PIN is asked in the console or
		// read from standard input.
		if (GraphicsEnvironment.isHeadless()) {
			Console console = System.console();
			if (console != null) {
				return console.readPassword("PIN %s: ", label);
			}
			try {
				// With no console the PIN is read as one visible line; end of input returns null,
				// the same as a cancel.
				String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
				return (line == null) ? null : line.toCharArray();
			} catch (IOException e) {
				SigDebug.error(e);
				return null;
			}
		}
		JPasswordField field = new JPasswordField(20);
		JPanel panel = new JPanel(new BorderLayout(0, 5));
		panel.add(new JLabel("Introduzca el PIN de " + label), BorderLayout.NORTH);
		panel.add(field, BorderLayout.CENTER);
		int option = JOptionPane.showConfirmDialog(null, panel, "PIN " + label, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		// Cancel or closing the dialog gives null; OK with an empty field gives an empty array,
		// not null.
		return (option == JOptionPane.OK_OPTION) ? field.getPassword() : null;
	}
}
