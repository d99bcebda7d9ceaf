/*
 * Wraps one sparkline's data and lets a caller replace its displayed maximum with a fixed value.
 * Until setMaxValue is called, getMaxValue reports the data's own scaled maximum. Ordering is
 * delegated to the data's own comparison.
 */
package com.torrenex.web.views.sparklines;

import com.torrenex.data.vmdata.SparkLineData;

import org.jetbrains.annotations.NotNull;

public class SparklineScale implements Comparable
{
	private SparkLineData data;
	private double maxOverride;
	private boolean hasOverride = false;

	public SparklineScale(SparkLineData data)
	{
		this.data = data;
	}

	// The overridden maximum wins over the data's own maximum once one was set
	public double getMaxValue()
	{
		return hasOverride ? maxOverride : data.getScaledMaxDisplayValue();
	}

	public void setMaxValue(double maxValue)
	{
		maxOverride = maxValue;
		hasOverride = true;
	}

	public SparkLineData getData()
	{
		return data;
	}

	public int compareData(@NotNull SparklineScale y)
	{
		return data.compareTo(y.data);
	}

	@Override
	public int compareTo(@NotNull Object y)
	{
		// The cast means comparing against any object that is not a SparklineScale throws
		// ClassCastException.
		return compareData((SparklineScale) y);
	}
}
