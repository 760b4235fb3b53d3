/*
 * Base for named entries that can be checked or excluded, deriving an icon index and icon from
 * those two flags and ordering entries by name. Subclasses supply the name, length and date. The
 * display name and toString default to the name.
 */
package com.jalvelio.agentframework.gui;

import com.jalvelio.agentframework.rez.ImageCache;

import java.io.Serializable;
import java.util.Date;

import javax.swing.ImageIcon;

public abstract class CheckData implements Serializable, Comparable<Object>
{
	private static final long serialVersionUID = 8239867542785943651L;

	public static final int NORMAL = 0;
	public static final int DENIED = 1;
	public static final int EXCLUDED = 2;
	public static final int INCLUDED = 3;
	public static final int FILTER_INCLUDED = 4;
	public static final int PROFILING_EXCLUDED = 5;
	public static final int PROFILING_INCLUDED = 6;
	public static final int PROFILING_FILTER_INCLUDED = 7;

	protected boolean checked;
	protected boolean excluded;

	long cachelength = -1;

	long lastMod = -1;

	/**
	 * transient, so it is not serialized and is null after deserialization.
	 */
	protected transient Date cachedate;

	public abstract String getName();

	public abstract long getLength();

	public abstract Date getDate();

	public String getDisplayName()
	{
		return getName();
	}

	public void toggle()
	{
		if (checked)
		{
			setChecked(false);
		}
		else
		{
			setChecked(true);
		}
	}

	public int getIconIdx()
	{
		if (checked)
		{
			return INCLUDED;
		}
		else if (excluded)
		{
			return EXCLUDED;
		}
		else
		{
			return NORMAL;
		}
	}

	public ImageIcon getIcon()
	{
		switch (getIconIdx())
		{
			case INCLUDED:
				return ImageCache.getIcon(ImageCache.INCLUDED_FILE);
			case NORMAL:
			case DENIED:
			case EXCLUDED:
			case PROFILING_EXCLUDED:
			case PROFILING_INCLUDED:
			case FILTER_INCLUDED:
			case PROFILING_FILTER_INCLUDED:
			default:
				return ImageCache.getIcon(ImageCache.FILE);

		}
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean check)
	{
		checked = check;
	}

	public boolean isExcluded()
	{
		return excluded;
	}

	public void setExcluded(boolean val)
	{
		excluded = val;
		// Excluding clears checked; clearing the exclusion leaves checked false.
		if (excluded)
		{
			checked = false;
		}
	}

	public String toString()
	{
		return getDisplayName();
	}

	public int compareTo(Object o2)
	{
		return getName().compareTo(o2.toString());
	}

}
