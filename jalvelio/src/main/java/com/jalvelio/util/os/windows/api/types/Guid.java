/*
 * Wraps a UUID so that equality and hashing follow the UUID, and toString gives the braced
 * upper-case form.
 */
package com.jalvelio.util.os.windows.api.types;

import java.util.UUID;

/**
 * A Windows GUID, written as {xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx} in upper case.
 */
public final class Guid {
	public static final Guid IID_NULL = new Guid(new UUID(0, 0));

	private final UUID uuid;

	public Guid(UUID uuid) {
		this.uuid = uuid;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Guid && uuid.equals(((Guid) other).uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	@Override
	public String toString() {
		// UUID.toString gives lower-case hex digits, so the text is upper-cased before the braces
		// are added.
		return "{" + uuid.toString().toUpperCase() + "}";
	}
}
