/*
 * Exercises the settings layer: the shared Settings.USER saving to and reloading from a properties
 * file in the working folder, and the log4j debug switch. It also covers typed reads over a plain
 * map, the override rules and store/load of SupersedableProperties, and the clamping validators.
 */
package com.jalvelio.util.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void userSettingsSaveToTheWorkingFolderAndUpdateBothWays() throws IOException {
		File file = new File("a5backup.properties");
		Settings.USER.setString("notify.smtp.server", "mail.example.com");
		// A non-string value is expected to be saved in its text form, "3", and read back as an
		// Integer when one is asked for.
		Settings.USER.setObject("notify.smtp.retries", 3);
		Settings.USER.update();
		Properties saved = new Properties();
		saved.load(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		assertEquals("mail.example.com", saved.getProperty("notify.smtp.server"));
		assertEquals("3", saved.getProperty("notify.smtp.retries"));
		assertEquals(Integer.valueOf(3), Settings.USER.getObject("notify.smtp.retries", Integer.class));

		Files.write(file.toPath(), "notify.smtp.server=other.example.com\nnotify.mail=on\n".getBytes());
		// Moves the file's timestamp a minute past now, so the next update() is expected to treat
		// the hand-edited file as newer and load it instead of overwriting it.
		assertTrue(file.setLastModified(System.currentTimeMillis() + 60000));
		Settings.USER.update();
		assertEquals("other.example.com", Settings.USER.getString("notify.smtp.server", null));
		// notify.mail=on exists only in the edited file, so a true result shows that the reload
		// happened.
		assertTrue(Settings.USER.getBoolean("notify.mail", false));
		assertEquals(7, Settings.USER.getInt("absent", 7));
	}

	@Test
	public void debugFlagSwitchesTheLogLevels() {
		Settings.LOG4J.setBoolean(Settings.LOG4J_DEBUG, true);
		assertEquals("DEBUG, A1, R", Settings.LOG4J.getString(Settings.LOG4J_LEVEL_ROOT));
		assertEquals("DEBUG", Settings.LOG4J.getString(Settings.LOG4J_LEVEL_XML_RPC));
		Settings.LOG4J.setBoolean(Settings.LOG4J_DEBUG, false);
		assertEquals("INFO, A1, R", Settings.LOG4J.getString(Settings.LOG4J_LEVEL_ROOT));
	}

	@Test
	public void propertiesWrapperFallsBackOnUnreadableValues() {
		Map<Object, Object> map = new HashMap<>();
		PropertiesWrapper wrapper = new PropertiesWrapper(map);
		wrapper.setString("flag", "yes");
		// "12a" is not a whole number, so getInt returns its default 3 instead of throwing.
		wrapper.setString("count", "12a");
		assertTrue(wrapper.getBoolean("flag", true));
		assertEquals(3, wrapper.getInt("count", 3));
		// Setting null removes the key from the backing map instead of storing a null value.
		wrapper.setString("flag", null);
		assertFalse(map.containsKey("flag"));
	}

	@Test
	public void supersedablePropertiesPreferOverridesUnlessIgnoredOrDisabled() throws IOException {
		Map<String, Object> overruling = new HashMap<>();
		overruling.put("a", "central");
		overruling.put("b", "central");
		// "b" is in the ignored set, so its local value wins even though the overruling map also
		// holds it.
		SupersedableProperties properties = new SupersedableProperties(overruling, Collections.singleton("b"));
		properties.put("a", "local");
		properties.put("b", "local");
		properties.put("c", "local");

		assertEquals("central", properties.get("a"));
		assertEquals("local", properties.get("b"));
		assertTrue(properties.isOverrided("a"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		properties.store(out, null);
		Map<String, Object> loaded = new HashMap<>();
		// Only b and c come back, so the overridden key a is expected to be left out of the stored
		// output; the TreeMap gives a sorted, stable string.
		SupersedableProperties.load(loaded, new ByteArrayInputStream(out.toByteArray()));
		assertEquals("{b=local, c=local}", new java.util.TreeMap<>(loaded).toString());

		// Once disabled, reads return the local value, and the overruling map is expected to hold
		// only a, the one key it overrode.
		properties.setEnabled(false);
		properties.put("a", "local");
		assertEquals("local", properties.get("a"));
		assertEquals(Collections.singletonMap("a", (Object) "central"), properties.getOverrulingProperties());
	}

	@Test
	public void validatorsClampAndDefault() {
		// The arguments act here as the minimum, the maximum and the value used for null.
		Validators.MinMaxIntValidator ints = new Validators.MinMaxIntValidator(0, 500, 20);
		assertEquals(Integer.valueOf(500), ints.validate(900));
		assertEquals(Integer.valueOf(0), ints.validate(-3));
		assertEquals(Integer.valueOf(20), ints.validate(null));
		// Both expected steps are one fiftieth of the span: 500 / 50 = 10 and 50000 / 50 = 1000.
		assertEquals(Integer.valueOf(10), ints.step());
		assertEquals(Long.valueOf(1000), new Validators.MinMaxLongValidator(0, 50000, 1).step());
	}
}
