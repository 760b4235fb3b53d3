/*
 * Drives Swing dialogs from the test thread. BackupSetNameDlg.editName blocks, so it runs on an
 * executor while the test finds the dialog among the open windows, edits and clicks its components
 * on the event thread, and reads the result from the Future. A second test checks the CheckData
 * icon state and Alignment name lookup.
 */
package com.jalvelio.agentframework.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class GuiTest {
	/**
	 * Depth-first search through nested containers; a match that is itself a container is searched
	 * as well.
	 */
	private static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	private static JButton button(Container root, String text) {
		for (JButton button : find(root, JButton.class)) {
			if (button.getText().equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Waits for a visible dialog of the type, or holding a JOptionPane when type is JOptionPane. */
	private static JDialog waitFor(Class<?> type) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 seconds, because the dialog is shown by another
		// thread.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog
						&& (type.isInstance(window) || !find((Container) window, JOptionPane.class).isEmpty() && type == JOptionPane.class)) {
					return (JDialog) window;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + type.getSimpleName());
	}

	private static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/** Opens the dialog on a thread of its own, for editName blocks until the dialog closes. */
	private static Future<String> open(ExecutorService executor, final String name) throws Exception {
		// The one-element array lets the lambda running on the event thread hand the created
		// dialog back.
		final BackupSetNameDlg[] dialog = new BackupSetNameDlg[1];
		onEdt(() -> dialog[0] = new BackupSetNameDlg(null, Arrays.asList("Daily"), "B_S_New_backup_set"));
		return executor.submit(new Callable<String>() {
			public String call() {
				return dialog[0].editName(name);
			}
		});
	}

	@Test
	public void nameDialogValidatesAndReturnsTheNameOrNull() throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<String> result = open(executor, null);
		final JDialog dialog = waitFor(BackupSetNameDlg.class);
		final JTextField field = find(dialog.getContentPane(), JTextField.class).get(0);
		final JButton ok = button(dialog.getContentPane(), "OK");
		assertEquals("New backup set", dialog.getTitle());
		assertEquals("Backup set name:", find(dialog.getContentPane(), JLabel.class).get(0).getText());
		// Whitespace-only input disables OK, whereas the names below enable it and are then
		// rejected on click.
		onEdt(() -> field.setText("   "));
		assertFalse(ok.isEnabled());

		// "Daily" is already in the list given to the dialog, and the second string has 31
		// characters. Each opens an "Error" box and leaves the name dialog showing.
		for (String bad : new String[] {"Daily", "0123456789012345678901234567890"}) {
			onEdt(() -> field.setText(bad));
			assertTrue(ok.isEnabled());
			// invokeLater returns at once, so the test thread is free to find and close the error
			// box.
			SwingUtilities.invokeLater(ok::doClick);
			JDialog error = waitFor(JOptionPane.class);
			assertEquals("Error", error.getTitle());
			onEdt(() -> button(error.getContentPane(), "OK").doClick());
			assertTrue(dialog.isShowing());
		}
		onEdt(() -> field.setText("Weekly "));
		onEdt(ok::doClick);
		// The trailing space is kept in the returned name.
		assertEquals("Weekly ", result.get());

		result = open(executor, "Monthly");
		final JDialog second = waitFor(BackupSetNameDlg.class);
		// Cancel here and the Escape binding on the root pane below both make editName return
		// null.
		onEdt(() -> button(second.getContentPane(), "Cancel").doClick());
		assertNull(result.get());

		result = open(executor, "Monthly");
		final JDialog third = waitFor(BackupSetNameDlg.class);
		onEdt(() -> third.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
				.actionPerformed(new ActionEvent(third, ActionEvent.ACTION_PERFORMED, "")));
		assertNull(result.get());
		executor.shutdown();
	}

	@Test
	public void checkDataIconFollowsStateAndAlignmentParsesNames() {
		CheckData data = new CheckData() {
			public String getName() {
				return "b.txt";
			}

			public long getLength() {
				return 0;
			}

			public Date getDate() {
				return null;
			}
		};
		// One toggle of a fresh item gives the INCLUDED icon, and setExcluded(true) then gives
		// EXCLUDED.
		data.toggle();
		assertEquals(CheckData.INCLUDED, data.getIconIdx());
		data.setExcluded(true);
		assertEquals(CheckData.EXCLUDED, data.getIconIdx());
		assertTrue(data.getIcon() != null && data.compareTo("a") > 0);

		// Surrounding spaces are ignored; unknown or empty names give null.
		assertEquals(Alignment.LEFT, Alignment.getInstance(" left "));
		assertNull(Alignment.getInstance("middle"));
		assertNull(Alignment.getInstance(""));
	}
}
