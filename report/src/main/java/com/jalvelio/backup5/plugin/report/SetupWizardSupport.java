package com.jalvelio.backup5.plugin.report;

import com.jalvelio.agentframework.plugin.PluginMetaInfo;
import com.jalvelio.agentframework.wizard.SetupConfigurable;

/**
 * The report plug-in's part in the setup wizard: nothing to set up beyond its settings dialog.
 */
public class SetupWizardSupport implements SetupConfigurable {
  public SetupWizardSupport(PluginMetaInfo metaInfo) {
  }
}
