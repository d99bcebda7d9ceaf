/*
 * Declares the operations on monitored VMs. These include listing connections and VMs, building
 * VmDataHolder views filtered by a VmFilter over a SparkLineRange, and reading counters and MBean
 * data. They also cover starting recordings and garbage collection, setting transaction
 * thresholds, reading dashboard data, exporting snapshots, and invoking MBean operations or
 * writing attributes. getDataStore links each VM to the DataStore declared in this package.
 */
package com.torrenex.core.service;

import com.welneria.framework.events.ViolationCount;
import com.torrenex.agent.mbean.ErrorInfo;
import com.torrenex.agent.mbean.MBeanResult;
import com.torrenex.agent.result.AttributeValue;
import com.torrenex.agent.result.ZendeNoStatus;
import com.torrenex.agent.mbean.OperationResult;
import com.torrenex.data.config.triggers.actions.RecordJfrAction;
import com.torrenex.data.config.triggers.actions.RecordJpsAction;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.dashboard.TimelineType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.user.User;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.data.vmdata.VmIdentifier;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;

public interface VmService {

	List<Connection> getConnections();

	DataStore getDataStore(VM vm);

	Collection<VM> getVms();

	/**
	 * Returns a Group of holders, whereas getVmData and getVmDataByVm return a single holder
	 * selected by VmIdentifier or by VM. All three take the same filter, range and telemetry
	 * types.
	 */
	Group<VmDataHolder> getVmDataGroup(VmFilter filter, SparkLineRange historyRange, Collection<TelemetryType> telemetryTypes);

	VmDataHolder getVmData(VmFilter filter, VmIdentifier vmIdentifier, SparkLineRange historyRange, Collection<TelemetryType> telemetryTypes);

	VmDataHolder getVmDataByVm(VmFilter filter, VM vm, SparkLineRange historyRange, Collection<TelemetryType> telemetryTypes);

	Map<String, Integer> getCounters(VM vm);

	Collection<String> getMBeanNames(VM vm, boolean refresh);

	Collection<AttributeValue> getClassMethods(String className, VM vm);

	void triggerGc(VM vm);

	/**
	 * Like stopRecording, recordJps, recordJfr and detachForZendeNo, this method takes the acting
	 * User together with the VM.
	 */
	void startRecording(VM vm, User user);

	void stopRecording(VM vm, User user);

	void recordJps(VM vm, User user, RecordJpsAction recordJpsAction);

	void recordJfr(VM vm, User user, RecordJfrAction recordJfrAction);

	void setTransactionThreshold(VM vm, TransactionInfo info, int count);

	void detachForZendeNo(VM vm, int port, User user);

	Collection<DashboardTransaction> getDashboardTransactions(SparkLineRange range, VmIdentifier identifier);

	Group<Map<ThresholdIdentifier, ViolationCount>> getThresholdStatus(SparkLineRange range);

	DashboardTimeline getDashboardTimeline(SparkLineRange range, VmIdentifier identifier, TimelineType timelineType);

	File getExportDir();

	void reset();

	boolean isConnected(VM vm);

	VM getSelectedVm();

	Collection<VM> getVmsByIds(long[] ids);

	Collection<VM> getRelatedVms(VM vm);

	/**
	 * Within VmService, only this method declares IOException, so callers must handle a failed
	 * export here.
	 */
	void exportSnapshot(VM vm, boolean freeze) throws IOException;

	void refresh();

	ZendeNoStatus getZendeNoStatus(VM vm);

	Collection<String> getClassNames(VM vm, boolean fromBean);

	MBeanResult getBeanInfo(VM vm, String name, boolean fromBean, boolean noCache);

	/**
	 * Takes the MBeanOperationInfo of the operation together with an untyped params array.
	 * OperationSignatures.getParameterSpecs builds editing specs from the same MBeanOperationInfo
	 * type.
	 */
	OperationResult invokeOperation(VM vm, String code, MBeanOperationInfo operationInfo, Object[] params);

	ErrorInfo setAttribute(VM vm, String name, MBeanAttributeInfo attributeInfo, Object attributeValue);
}
