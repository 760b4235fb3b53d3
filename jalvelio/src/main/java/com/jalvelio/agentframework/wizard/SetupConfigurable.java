package com.jalvelio.agentframework.wizard;

/**
 * A plug-in's part in the agent's setup wizard.
 */
public interface SetupConfigurable {
}
