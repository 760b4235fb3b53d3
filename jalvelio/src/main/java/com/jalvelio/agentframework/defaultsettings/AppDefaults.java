/*
 * Wraps a java.util.Properties set of application defaults and answers typed lookups through a
 * PropertiesWrapper built on that same object. Changes made through getProperties() therefore show
 * up in the getters. Instances come from a file or from text produced by stream(). On a load error
 * the failure is logged and an empty set (file) or whatever was read (text) is used, so getters
 * fall back to their default values.
 */
package com.jalvelio.agentframework.defaultsettings;

import com.jalvelio.agentframework.settings.Loader;
import com.jalvelio.util.setting.PropertiesWrapper;
import com.jalvelio.util.text.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AppDefaults
		implements AppDefaultsI
{
	private Properties defaults;
	private PropertiesWrapper wrapper;

	public AppDefaults(File file)
	{
		try
		{
			defaults = Loader.loadProperties(file);
		}
		catch (FileNotFoundException e)
		{
			Logger.getLogger(AppDefaults.class).error("Failed to load properties file.", e);
			defaults = new Properties();
		}
		catch (IOException e)
		{
			Logger.getLogger(AppDefaults.class).error("Failed to load properties file.", e);
			defaults = new Properties();
		}
		wrapper = new PropertiesWrapper(defaults);
	}

	private AppDefaults(final Properties properties)
	{
		// A null set becomes an empty one, so the wrapper never sees null.
		defaults = properties != null ? properties : new Properties();
		wrapper = new PropertiesWrapper(defaults);
	}

	@Override
	public final boolean getBoolean(String key, boolean defaultVal)
	{
		return wrapper.getBoolean(key, defaultVal);
	}

	@Override
	public final int getInt(String key, int defaultVal)
	{
		return wrapper.getInt(key, defaultVal);
	}

	@Override
	public Properties getProperties()
	{
		return defaults;
	}

	@Override
	public final String getString(String key)
	{
		return wrapper.getString(key);
	}

	@Override
	public final String getString(String key, String defaultVal)
	{
		return wrapper.getString(key, defaultVal);
	}

	public String stream()
	{
		return stream(defaults);
	}

	public static String stream(final Properties properties)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			try
			{
				// store escapes non-ASCII characters, and the empty comment still writes a '#'
				// line before the timestamp line and the entries.
				properties.store(baos, "");
			}
			finally
			{
				baos.close();
			}
		}
		catch (IOException ex)
		{
			Logger.getLogger(AppDefaults.class).error("Failed to store properties.", ex);
		}
		return new String(baos.toByteArray());
	}

	public static AppDefaults parse(String str)
	{
		Properties prop = new Properties();
		// Text that fails StringUtils.hasText yields empty defaults without parsing.
		if (!StringUtils.hasText(str))
			return new AppDefaults(prop);

		// Text from stream() is pure ASCII because store escapes other characters, so the
		// platform-charset getBytes reads back unchanged.
		ByteArrayInputStream bais = new ByteArrayInputStream(str.getBytes());
		try
		{
			try
			{
				prop.load(bais);
			}
			catch (IOException ex)
			{
				Logger.getLogger(AppDefaults.class).error("Failed to load properties.", ex);
			}
			finally
			{
				bais.close();
			}
		}
		catch (IOException ex)
		{
			Logger.getLogger(AppDefaults.class).error("Failed to close properties stream.", ex);
		}
		return new AppDefaults(prop);
	}
}
