/*
 * Holds a license key string and the time it was added, and reads the version, VM count, license
 * type and evaluation expiry from the key text with regular expressions. The tab-separated text
 * from toStringForm is what the String constructor reads back. Equality and hashing use only the
 * key text, so one key with two add times counts as equal.
 */
package com.torrenex.data.user;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseKey extends AbstractXmlBean
{
	/**
	 * Group 1 is the second number after "F-" or "E-", e.g. "F-24-10" gives 10; find() lets other
	 * text follow.
	 */
	private static final Pattern VM_COUNT_PATTERN = Pattern.compile("[FE]-\\d+-(\\d+)");

	private static final Pattern VERSION_PATTERN = Pattern.compile("[FE]-(\\d+)-");

	/**
	 * Matches a whole evaluation key; groups 3 to 5 are the year, month and day of its date field.
	 */
	private static final Pattern PATTERN_EVAL_KEY = Pattern.compile("(E-(\\d+)-\\d+-[^-]+-(\\d{4})\\.(\\d{2})\\.(\\d{2})-(\\d+))-(.*)");

	private String keyText = "";

	private Date dateAdded = new Date();

	public LicenseKey()
	{
	}

	/**
	 * Expects "keyText<tab>millis"; any other shape keeps the empty key text and the current time,
	 * and an unparseable time keeps the key text but the current time.
	 */
	public LicenseKey(final String coded)
	{
		if (coded != null && coded.length() > 0)
		{
			final String[] split = coded.split("\t");
			if (split.length == 2)
			{
				keyText = split[0];
				try
				{
					dateAdded = new Date(Long.parseLong(split[1]));
				}
				catch (Throwable e)
				{
					// Date can't be set => default
				}
			}
		}
	}

	@BeanAccessor
	public String getKeyText()
	{
		return keyText;
	}

	@BeanAccessor
	public void setKeyText(final String keyText)
	{
		this.keyText = keyText;
	}

	@BeanAccessor
	public Date getDateAdded()
	{
		return dateAdded;
	}

	@BeanAccessor
	public void setDateAdded(final Date dateAdded)
	{
		this.dateAdded = dateAdded;
	}

	public int getVmCount()
	{
		return isExpired() ? 0 : parseRegexGroupAsNumber(VM_COUNT_PATTERN);
	}

	/**
	 * Checks the largest threshold first, so 54 gives 4 rather than 34; 24 gives 4, and 15 or no
	 * match gives 0.
	 */
	public int getMajorVersion()
	{
		final int version = parseRegexGroupAsNumber(VERSION_PATTERN);
		if (version > 50)
		{
			return version - 50;
		}
		if (version > 30)
		{
			return version - 30;
		}
		if (version > 20)
		{
			return version - 20;
		}
		return 0;
	}

	/**
	 * Returns 0 when nothing matches or the digits overflow an int.
	 */
	private int parseRegexGroupAsNumber(Pattern pattern)
	{
		final Matcher matcher = pattern.matcher(keyText);
		if (matcher.find())
		{
			try
			{
				return Integer.parseInt(matcher.group(1));
			}
			catch (NumberFormatException e)
			{
				// Fall through on exception
			}
		}
		return 0;
	}

	public boolean isWrongMajorVersion()
	{
		return getMajorVersion() != 4;
	}

	/**
	 * Keys not matching the full evaluation layout never expire; for "2020.03.15" the limit is
	 * midnight starting 16 March.
	 */
	public boolean isExpired()
	{
		final Matcher matcher = PATTERN_EVAL_KEY.matcher(keyText);
		if (matcher.matches())
		{
			final String yearString = matcher.group(3);
			final String monthString = matcher.group(4);
			final String dayString = matcher.group(5);
			try
			{
				final Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, Integer.parseInt(yearString));
				calendar.set(Calendar.MONTH, Integer.parseInt(monthString) - 1);
				calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayString));
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				// The key is valid on the entire last day
				calendar.add(Calendar.DAY_OF_YEAR, 1);

				if (calendar.getTime().before(new Date()))
				{
					return true;
				}
			}
			catch (NumberFormatException e)
			{
				// An unparseable date is not counted as expired
				e.printStackTrace();
			}
		}
		return false;
	}

	@BeanAccessor
	public LicenseType getLicenseType()
	{
		return LicenseType.getFromKeyText(keyText);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final LicenseKey key = (LicenseKey) o;
		if (!keyText.equals(key.keyText))
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		return keyText.hashCode();
	}

	/**
	 * A tab inside the key text would make this unreadable by the String constructor.
	 */
	public String toStringForm()
	{
		return keyText + "\t" + dateAdded.getTime();
	}
}
