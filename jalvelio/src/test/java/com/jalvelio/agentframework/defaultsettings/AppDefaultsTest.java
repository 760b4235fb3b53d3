/*
 * Tests AppDefaults: reading a properties file, typed getters with defaults, a round trip through
 * stream and parse, and the empty result for a missing file or blank text.
 */
package com.jalvelio.agentframework.defaultsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppDefaultsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsFileStreamsAndParsesBack() throws IOException {
		File file = folder.newFile("defaults.properties");
		// CRL_CHECK=on must read as true, and connection.tx.limit=12a does not parse, so getInt
		// returns the given default 5 instead of throwing.
		Files.write(file.toPath(), "GROUP_NAME=sales\nCRL_CHECK=on\nfont.size=12\nconnection.tx.limit=12a\n".getBytes());
		AppDefaults defaults = new AppDefaults(file);

		assertEquals("sales", defaults.getString(AppDefaultKeys.GROUP_NAME_STR));
		assertTrue(defaults.getBoolean(AppDefaultKeys.CRL_CHECK_BOOL, false));
		assertEquals(12, defaults.getInt(AppDefaultKeys.FONT_SIZE_INT, 10));
		assertEquals(5, defaults.getInt(AppDefaultKeys.CONNECTION_TX_LIMIT_INT, 5));
		assertEquals("none", defaults.getString(AppDefaultKeys.SOCKS_PROXY_SERVER_STR, "none"));

		// Text from stream() parsed back must give an equal property set.
		AppDefaults parsed = AppDefaults.parse(defaults.stream());
		assertEquals(defaults.getProperties(), parsed.getProperties());
		assertTrue(AppDefaults.parse("  ").getProperties().isEmpty());
	}

	@Test
	public void missingFileGivesEmptyDefaults() {
		// A missing file raises no exception; it just gives empty properties, so getters return
		// null or the given default.
		AppDefaults defaults = new AppDefaults(new File(folder.getRoot(), "missing.properties"));
		assertTrue(defaults.getProperties().isEmpty());
		assertNull(defaults.getString(AppDefaultKeys.GROUP_NAME_STR));
		assertFalse(defaults.getBoolean(AppDefaultKeys.CRL_CHECK_BOOL, false));
	}
}
