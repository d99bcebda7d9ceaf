/*
 * Builds random dashboard data for a demo server once, in the constructor: a group tree with
 * per-threshold violation counts, one timeline with alerts for each SparkLineRange, and 100
 * transactions. The group tree comes from splitting each VM's group name on "/" and walking the
 * parts with a stack of groups. As a result, each VM's violations are added to every group on its
 * path and the VM's own map sits in its innermost group. The getters only return what the
 * constructor built.
 */
package com.torrenex.demo.telemetry;

import com.welneria.framework.events.ViolationCount;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.support.longs.LongArrayList;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.dashboard.TransactionCount;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

public class DashboardDataGenerator {
	private DemoServer dataSource;
	private Group<Map<ThresholdIdentifier, ViolationCount>> rootGroup;
	private Map<SparkLineRange, DashboardTimeline> timelines = new HashMap<>();
	private Collection<DashboardTransaction> transactions = new ArrayList<>();
	private Random random;

	/**
	 * The Random must be taken before initGroups, which draws from it in assignThresholds. All
	 * data is produced here, so the getters never build anything lazily.
	 */
	public DashboardDataGenerator(DemoServer dataSource) {
		this.dataSource = dataSource;
		this.random = dataSource.getRandom();
		initGroups();
		generateAlerts();
		generateTransactions();
	}
	private void initGroups() {
		rootGroup = new Group<>(HashMap.class, null);
		for (final VM vm : getVms()) {
			// Example: group name "a/b" gives ["a", "b"], so the VM ends up under root, then a,
			// then b. Each VM gets a fresh stack that starts at the root.
			List<String> groups = Arrays.asList(vm.getGroupName().split("/"));
			Stack<Group<Map<ThresholdIdentifier, ViolationCount>>> groupStack = new Stack<>();
			groupStack.add(rootGroup);
			addVmToGroup(groups, groupStack, vm);
		}
	}
	private void addAlert(List<Alert> result, long t, Alert alert) {
		alert.setTime(t);
		result.add(alert);
	}

	private int randomVmIndex(Random random) {
		return random.nextInt(getVms().size());
	}
	/**
	 * Consumes one path element per level and pushes the child group, so the stack always holds
	 * the full path from the root. Thresholds are assigned at the last element, and the pop
	 * restores the stack for the caller. An empty element stops the descent and assigns at the
	 * current top.
	 */
	private void addVmToGroup(List<String> groupsToGo, Stack<Group<Map<ThresholdIdentifier, ViolationCount>>> stack, VM vm) {
		final String g = groupsToGo.get(0);
		final Group<Map<ThresholdIdentifier, ViolationCount>> topGroup = stack.peek();
		if (!g.isEmpty()) {
			final VmIdentifier id = new VmIdentifier(g, VmType.GROUP);
			final Group<Map<ThresholdIdentifier, ViolationCount>> group = topGroup.getOrCreateGroupChild(id);
			stack.push(group);
			if (groupsToGo.size() > 1) {
				addVmToGroup(groupsToGo.subList(1, groupsToGo.size()), stack, vm);
			} else {
				assignThresholds(stack, vm);
			}
			stack.pop();
		} else {
			assignThresholds(stack, vm);
		}
	}
	private void assignThresholds(Stack<Group<Map<ThresholdIdentifier, ViolationCount>>> stack, VM vm) {
		final List<TelemetryType> telemetryTypeList = dataSource.getTelemetryTypeList();
		//assigning next set of violations to a VM and all of its parent groups
		final Map<ThresholdIdentifier, ViolationCount> commonViolations = new HashMap<>();
		// Three telemetry types are drawn with replacement, so a repeated type overwrites its
		// earlier entry and a VM can end up with fewer than three. Each count is 1 plus the
		// magnitude of a Gaussian draw, rounded. Example: a draw of -0.6 gives round(1.6) = 2.
		for (int volatile_ = 0; volatile_ < 3; volatile_++){
			final TelemetryType telemetryType = telemetryTypeList.get(random.nextInt(telemetryTypeList.size()));
			commonViolations.put(
				new ThresholdIdentifier(telemetryType.getTelemetryIdentifier(), null),
				new ViolationCount((int) Math.round(1 + Math.abs(random.nextGaussian()))));
		}
		// Iterating the stack visits every group from the root to the VM's own group, so each
		// ancestor's totals include this VM's counts.
		for (final Group<Map<ThresholdIdentifier, ViolationCount>> group : stack) {
			final Map<ThresholdIdentifier, ViolationCount> aggregateData = group.getData();
			for (final Map.Entry<ThresholdIdentifier, ViolationCount> e : commonViolations.entrySet()) {
				aggregateData.computeIfAbsent(
						e.getKey(), 
						(identifier -> new ViolationCount())).count += e.getValue().count;
			}
		}
		// The VM's own map is stored in the innermost group, the one on top of the stack.
		stack.peek().getVmDataMap().put(vm, commonViolations);
	}
	private List<VM> getVms() {
		return dataSource.getVms();
	}
	private void generateAlerts() {
		final VM generalVm = new VM(VmType.GROUP, 0, 0, "", "");
		final List<VM> vms = getVms();
		// For each range, a sample is taken every two minutes across the range's interval ending
		// now. Each sample gets a random value from 60 to 79 and independent 10% chances of an
		// info, a warning and an error. A warning has a further 50% chance of a second warning for
		// the same VM.
		for(final SparkLineRange sparkLineRange : SparkLineRange.values()) {
			long endTime = System.currentTimeMillis();
			LongArrayList builder = new LongArrayList();
			Random random = dataSource.getRandom();
			
			List<Alert> alerts = new ArrayList<>();
			// Example: a 3,600,000 ms interval gives 30 steps of 120,000 ms, so the timeline array
			// holds 30 values.
			long tt = endTime - sparkLineRange.getRangeInterval().getMillis();
			int totalInfos = 0;
			int totalWarnings = 0;
			int totalErrors = 0;
			while (tt < endTime) {
				builder.add(
						(long) (60 + random.nextInt(20)));
				
				if (random.nextFloat() < 0.1) {
					addAlert(alerts, tt, new Alert(generalVm, tt, LogCategory.INFO, "Info number " + (++totalInfos), vms.get(randomVmIndex(random))));
				}
				if (random.nextFloat() < 0.1) {
					final VM vm = vms.get(randomVmIndex(random));
					addAlert(alerts, tt, new Alert(generalVm, tt, LogCategory.WARNING, "Warning number " + (++totalWarnings), vm));
					if (random.nextFloat() < 0.5) {
						addAlert(alerts, tt, new Alert(generalVm, tt, LogCategory.WARNING, "Warning number " + (++totalWarnings), vm));
					}
				}
				if (random.nextFloat() < 0.1) {
					addAlert(alerts, tt, new Alert(generalVm, tt, LogCategory.ERROR, "Error number " + (++totalErrors), vms.get(randomVmIndex(random))));
				}
				tt+= 1000 * 120;
			}
			final DashboardTimeline timeline = new DashboardTimeline(
					builder.toArray(), 
					sparkLineRange, 
					sparkLineRange == SparkLineRange.LAST_DAY ? 720 : 60, FrequencyUnit.PER_MINUTE, System.currentTimeMillis());
			timeline.getAlerts().addAll(alerts);
			timelines.put(sparkLineRange, timeline);
		}
	}

	private void generateTransactions() {
		for(int i = 0; i < 100; i++) {
			// Each of the 100 transactions gets one TransactionCount, whose six values are
			// absolute Gaussian draws scaled by the given factors.
			final DashboardTransaction transaction = new DashboardTransaction("Transaction #" + (i + 1), TransactionType.POJO);
			transaction.add(new TransactionCount(
					randomCount(100), 
					randomCount(5), 
					randomCount(3), 
					randomCount(5), 
					randomCount(1), 
					randomCount(500_000_000)
					));
			transactions.add(transaction);
		}
	}
	private long randomCount(int i) {
		// Example: factor 100 and a draw of -1.37 give 137. Results are never negative and are
		// truncated toward zero.
		return (long) Math.abs(i * random.nextGaussian());
	}
	public Group<Map<ThresholdIdentifier, ViolationCount>> getRootGroup() {
		return rootGroup;
	}
	public DashboardTimeline getTimeline(SparkLineRange sparkLineRange) {
		return timelines.get(sparkLineRange);
	}
	public Collection<DashboardTransaction> getTransactions() {
		return transactions;
	}

}
