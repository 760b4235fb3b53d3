package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.plugin.PluginException;

import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/**
 * A plug-in with a part in the agent's window.
 */
public interface GuiPlugin {
	List<Action> getToolBarActions();

	void initGUI(JFrame parent, JToolBar bar, JTabbedPane tabs) throws PluginException;
}
