/*
 * Shows a modal dialog that asks for a backup set name and rejects blank, over-long or already
 * used names. editName fills in an optional starting name and blocks in setVisible until the
 * dialog is hidden. It then returns the entered text, or null unless OK accepted valid input. OK,
 * Enter through the default button, Cancel and Escape all end the dialog by hiding it.
 */
package com.jalvelio.agentframework.gui;

import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.text.StringUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import net.miginfocom.swing.MigLayout;

public class BackupSetNameDlg
	extends JDialog
{
	private JTextField nameTextField;
	/**
	 * Stays true unless OK passes validation, so closing the dialog any other way makes editName
	 * return null.
	 */
	private boolean cancel = true;
	/**
	 * Existing names checked for duplicates; the caller's list is held by reference.
	 */
	private List<String> backupSetNames;

	public BackupSetNameDlg(final JDialog owner, final List<String> backupSetNames, final String titleResourceKey)
	{
		super(owner, Shortcuts.$S(titleResourceKey), true);

		this.backupSetNames = backupSetNames;

		final JPanel mainPanel = new JPanel(new MigLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(new JLabel(Shortcuts.$S("B_S_Backup_set_name")));

		nameTextField = new JTextField(20);
		mainPanel.add(nameTextField);

		final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

		final JButton okButton = new JButton(Shortcuts.$S("Ok"));
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				if (validateInput())
				{
					cancel = false;
					setVisible(false);
				}
			}
		});

		final JButton cancelButton = new JButton(Shortcuts.$S("Cancel"));
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				setVisible(false);
			}
		});

		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);

		// OK is enabled only while the field contains text. validateInput still checks, because
		// the button starts out enabled before any caret event.
		nameTextField.addCaretListener(new CaretListener()
		{
			public void caretUpdate(final CaretEvent e)
			{
				final String name = nameTextField.getText();
				okButton.setEnabled(StringUtils.hasText(name));
			}
		});

		getRootPane().setDefaultButton(okButton);

		// Register close on ESC.
		getRootPane().registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				setVisible(false);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	private boolean validateInput()
	{
		// Accepts 1 to 30 characters after trimming, e.g. "  Daily  " counts as 5.
		if (nameTextField.getText().trim().length() == 0 ||
			nameTextField.getText().trim().length() > 30)
		{
			JOptionPane.showMessageDialog(
				null,
				Shortcuts.$S("B_S_Invalid_backup_set_name"),
				Shortcuts.$S("Error"),
				JOptionPane.ERROR_MESSAGE);

			return false;
		}

		// The duplicate check uses the trimmed, case-sensitive text, so "Daily " matches "Daily".
		if (backupSetNames.contains(nameTextField.getText().trim()))
		{
			JOptionPane.showMessageDialog(
				null,
				Shortcuts.$S("B_S_Duplicate_backup_set_name", new Object[]{nameTextField.getText()}),
				Shortcuts.$S("Error"),
				JOptionPane.ERROR_MESSAGE);

			return false;
		}

		return true;
	}

	public String editName(final String name)
	{
		if (name != null)
			nameTextField.setText(name);

		// pack sizes the dialog before showing it; the modal setVisible call returns only after a
		// button, Escape or close hides it.
		pack();
		setVisible(true);

		if (cancel)
			return null;

		// Returns the text as typed, with surrounding spaces kept, although validation used the
		// trimmed form.
		return nameTextField.getText();
	}
}
