package com.jalvelio.agentframework.os.win32;

/**
 * Stand-in for Windows' privilege calls: this machine has no privileges to enable, so each
 * request is granted.
 */
public final class BackupApi {
    private BackupApi() {
    }

    public static void setPrivilege(String privilege, boolean enable) {
    }
}
