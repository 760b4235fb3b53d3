package com.jalvelio.agentframework.os.win32;

/**
 * Stand-in for a registry value: its name, Windows type (4 is REG_DWORD) and value.
 */
public final class RegValue {
    private final String name;
    private final int type;
    private final Object value;

    public RegValue(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
