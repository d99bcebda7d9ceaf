/*
 * Defines the three ways sparkline maxima can be scaled, each tied to a stored scale mode and a
 * display label. Every strategy but SEPARATE builds a hierarchy visitor that reads each node's
 * scale per telemetry type, takes the largest scaled maximum and writes it back with setMaxValue,
 * so the sparklines it covers share one vertical scale. GROUP does this among the direct children
 * of each visited group, and COMMON does it across all visited nodes once the visit is finished.
 */
package com.torrenex.web.views.sparklines;

import com.welneria.framework.events.MutableDouble;
import com.torrenex.data.user.viewsettings.SparkLineScaleMode;
import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.HierarchyItem.HierarchyVisitor;
import com.torrenex.web.common.hierarchy.HierarchyItem.TreeVisitor;
import com.torrenex.web.views.vms.tree.AbstractVmNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum SparklineScaleStrategy
{
	SEPARATE("Separately for each JVM", SparkLineScaleMode.SEPARATE)
	{
		@Override
		public TreeVisitor<Boolean, AbstractVmNode> createCalculator(Collection<TelemetryType> types)
		{
			// No calculator is returned, so this strategy sets no override.
			return null;
		}
	},
	GROUP("With a common scale for each group", SparkLineScaleMode.GROUP)
	{
		@Override
		public TreeVisitor<Boolean, AbstractVmNode> createCalculator(Collection<TelemetryType> types)
		{
			return new GroupScaleCalculator(types);
		}
	},
	COMMON("With a common scale for all JVMs", SparkLineScaleMode.COMMON)
	{
		@Override
		public TreeVisitor<Boolean, AbstractVmNode> createCalculator(Collection<TelemetryType> types)
		{
			return new CommonScaleCalculator(types);
		}
	};

	private String label;
	private SparkLineScaleMode scaleMode;

	/**
	 * Searches values() in order for a strategy with the same mode and returns null when none
	 * matches, including for a null mode.
	 */
	public static SparklineScaleStrategy fromScaleMode(SparkLineScaleMode mode)
	{
		for (SparklineScaleStrategy s : values())
		{
			if (s.getScaleMode() == mode)
			{
				return s;
			}
		}
		return null;
	}

	SparklineScaleStrategy(String label, SparkLineScaleMode scaleMode)
	{
		this.label = label;
		this.scaleMode = scaleMode;
	}

	public abstract TreeVisitor<Boolean, AbstractVmNode> createCalculator(Collection<TelemetryType> types);

	public SparkLineScaleMode getScaleMode()
	{
		return scaleMode;
	}

	@Override
	public String toString()
	{
		return label;
	}

	// Gives the direct children of each group a common maximum per telemetry type
	private static class GroupScaleCalculator extends ScaleCalculator
	{
		public GroupScaleCalculator(Collection<TelemetryType> types)
		{
			super(types);
		}

		/**
		 * Two passes are needed: the shared maximum is known only after every child has been read.
		 * For example, children with CPU maxima 10 and 40 both end up with 40.
		 */
		public void applyScales(AbstractVmNode group)
		{
			Collection<TelemetryType> types = getTypes();
			Collection<HierarchyItem> children = group.getChildren();
			if (children != null && children.size() > 0)
			{
				// One accumulator per requested type, created fresh for each group so one group's
				// maximum never leaks into another.
				Map<TelemetryType, MutableDouble> maxAccumulators = createMaxAccumulators();
				for (HierarchyItem child : children)
				{
					for (TelemetryType type : types)
					{
						// Every child is cast to AbstractVmNode, and getView must return a scale for
						// each type or accumulateMax throws.
						SparklineScale scale = getScaleFor((AbstractVmNode) child, type);
						accumulateMax(scale, maxAccumulators);
					}
				}
				for (HierarchyItem child : children)
				{
					for (TelemetryType type : types)
					{
						SparklineScale scale = getScaleFor((AbstractVmNode) child, type);
						scale.setMaxValue(maxAccumulators.get(type).getValue());
					}
				}
			}
		}

		@Override
		public Boolean visitBoolean(AbstractVmNode group)
		{
			applyScales(group);
			// The result is discarded; only the side effect on the children's scales matters.
			return null;
		}
	}

	// Collects all visited items and gives them one maximum per telemetry type
	private static class CommonScaleCalculator extends ScaleCalculator
	{
		/**
		 * The set is keyed on the scales themselves; SparklineScale does not override equals or
		 * hashCode, so the same scale object collected twice is counted and updated once.
		 */
		private Set<SparklineScale> items = new HashSet<>();

		public CommonScaleCalculator(Collection<TelemetryType> types)
		{
			super(types);
		}

		public void collectItem(AbstractVmNode node)
		{
			for (TelemetryType type : getTypes())
				items.add(getScaleFor(node, type));
		}

		// Runs as the visitor's result, after every item was visited
		@Override
		public Boolean defaultResult()
		{
			// The overall maximum can only be computed once every node has been collected, which
			// is why it is done here.
			Map<TelemetryType, MutableDouble> maxAccumulators = createMaxAccumulators();
			for (SparklineScale scale : items)
			{
				accumulateMax(scale, maxAccumulators);
			}
			for (SparklineScale scale : items)
			{
				// The accumulator is looked up by the data's own telemetry type, the same key
				// accumulateMax used.
				scale.setMaxValue(maxAccumulators.get(scale.getData().getTelemetryType()).getValue());
			}
			return null;
		}

		@Override
		public Boolean visitBoolean(AbstractVmNode item)
		{
			collectItem(item);
			return null;
		}
	}

	/**
	 * Shared helpers for both calculators: the list of types to scale, the per-type lookup of a
	 * node's scale, and per-type running maxima.
	 */
	private static abstract class ScaleCalculator extends HierarchyVisitor<AbstractVmNode>
	{
		private Collection<TelemetryType> types;

		protected ScaleCalculator(Collection<TelemetryType> types)
		{
			this.types = types;
		}

		public Collection<TelemetryType> getTypes()
		{
			return types;
		}

		protected SparklineScale getScaleFor(AbstractVmNode item, TelemetryType type)
		{
			return item.getView(type);
		}

		protected Map<TelemetryType, MutableDouble> createMaxAccumulators()
		{
			Map<TelemetryType, MutableDouble> maxAccumulators = new HashMap<>();
			for (TelemetryType type : types)
			{
				maxAccumulators.put(type, new MutableDouble());
			}
			return maxAccumulators;
		}

		/**
		 * Folds one scale into the accumulator for its data's telemetry type. A type missing from
		 * the map gives null here and throws.
		 */
		protected void accumulateMax(SparklineScale scale, Map<TelemetryType, MutableDouble> maxAccumulators)
		{
			SparkLineData data = scale.getData();
			MutableDouble max = maxAccumulators.get(data.getTelemetryType());
			// For example, an accumulator holding 25 and data with a scaled maximum of 30 becomes
			// 30, while a later 12 leaves it at 30.
			max.setValue(Math.max(max.getValue(), data.getScaledMaxDisplayValue()));
		}
	}
}
