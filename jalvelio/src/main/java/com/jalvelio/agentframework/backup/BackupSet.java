package com.jalvelio.agentframework.backup;

import com.jalvelio.util.os.windows.api.types.Guid;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named selection of folders and files to back up; the default set has the GUID IID_NULL.
 */
public class BackupSet {
	public static final class Id {
		private final Guid guid;

		Id(Guid guid) {
			this.guid = guid;
		}

		public Guid getGUID() {
			return guid;
		}
	}

	private final String name;
	private final Id id;
	/** Path to whether it is included (true) or excluded (false), in the order given. */
	private final Map<String, Boolean> selection = new LinkedHashMap<>();

	public BackupSet(String name, Guid guid) {
		this.name = name;
		this.id = new Id(guid);
	}

	public String getName() {
		return name;
	}

	public Id getId() {
		return id;
	}

	public boolean isDefaultSet() {
		return Guid.IID_NULL.equals(id.getGUID());
	}

	public Map<String, Boolean> getSelection() {
		return selection;
	}
}
