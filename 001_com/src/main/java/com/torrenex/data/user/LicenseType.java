/*
 * Classifies a license key by its prefix and gives each license type a display label.
 */
package com.torrenex.data.user;

public enum LicenseType
{
	PERMANENT("Permanent license"), ADDITIONAL("Additional VMs"), EVALUATION("Evaluation license"), DEVELOPMENT("Free development license"), UNKNOWN("Unknown");

	private String label;

	/**
	 * A null keyText throws; "F-2" also matches "F-25", and any other "F-" prefix yields UNKNOWN.
	 */
	public static LicenseType getFromKeyText(String keyText)
	{
		if (keyText.startsWith("F-2"))
		{
			return PERMANENT;
		}
		if (keyText.startsWith("F-3"))
		{
			return ADDITIONAL;
		}
		if (keyText.startsWith("F-5"))
		{
			return DEVELOPMENT;
		}
		if (keyText.startsWith("E-"))
		{
			return EVALUATION;
		}
		return UNKNOWN;
	}

	private LicenseType(final String label)
	{
		this.label = label;
	}

	@Override
	public String toString()
	{
		return label;
	}
}
