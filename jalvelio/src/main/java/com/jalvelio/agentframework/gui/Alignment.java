package com.jalvelio.agentframework.gui;

import com.jalvelio.util.text.StringUtils;

import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public enum Alignment
{
	/**
	 * Values are Swing constants. LEFT and RIGHT use LEADING and TRAILING, which follow the
	 * component's orientation.
	 */
	CENTER(SwingConstants.CENTER),
	LEFT(SwingConstants.LEADING),
	RIGHT(SwingConstants.TRAILING);

	private final int alignment;

	private Alignment(final int alignment)
	{
		this.alignment = alignment;
	}

	/**
	 * @return Swing alignment value to match this enum value.
	 */
	public int getSwingAlignment()
	{
		return this.alignment;
	}

	/**
	 * Return an instance of <code>Alignment</code> associated with given
	 * string.  If <code>align</code> would be one of the values returned by
	 * <code>enum.name()</code>, this method returns instance of
	 * <code>Alignment</code> with the same string representation, or
	 * <code>null</code> if (instance with) string representation like that
	 * doesn't exists.
	 *
	 * @param align string representation of <code>Alignment</code>
	 * @return <code>Alignment</code> contained in given string representation,
	 *         or <code>null</code> if given string representation doesn't
	 *         represent any <code>Alignment</code>.
	 */
	public static Alignment getInstance(final String align)
	{
		if (!StringUtils.hasText(align))
			return null;

		// Trimming and upper-casing let " left " match LEFT. Unknown names are logged and give
		// null instead of throwing.
		final String testName = align.trim().toUpperCase();

		try
		{
			return valueOf(testName);
		}
		catch (IllegalArgumentException ex)
		{
			Logger.getLogger(Alignment.class).error("Illegal alignment: \"" + testName + "\"", ex);
			return null;
		}
	}
}
