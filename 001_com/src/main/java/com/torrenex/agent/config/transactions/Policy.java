package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.sampling.SampleSource;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * When a transaction counts as slow, very slow, overdue or failed, and how often it is sampled.
 * A threshold value of 0 turns that threshold off.
 */
public class Policy extends AbstractXmlBean implements ProtocolMessage {
	private boolean active = true;
	private int slowValue = 150;
	private DurationType slowDurationType = DurationType.PERCENT;
	private int verySlowValue = 300;
	private DurationType verySlowDurationType = DurationType.PERCENT;
	private int overdueValue = 10000;
	private DurationType overdueDurationType = DurationType.MILLIS;
	private SamplingThreshold samplingThreshold = SamplingThreshold.SLOW;
	private int sampleFrequency = 5;
	private FrequencyUnit sampleFrequencyUnit = FrequencyUnit.MINUTES;
	private boolean splitTree = true;
	private boolean errorThrowableAsError = true;
	private boolean runtimeExceptionAsError = true;
	private boolean checkedExceptionAsError = false;
	private boolean loggedErrorAsError = false;
	private boolean loggedWarningAsError = false;

	@BeanAccessor
	public boolean isActive() {
		return active;
	}

	@BeanAccessor
	public void setActive(boolean active) {
		boolean oldValue = this.active;
		this.active = active;
		fireBeanChanged(oldValue, active);
	}

	@BeanAccessor
	public int getSlowValue() {
		return slowValue;
	}

	@BeanAccessor
	public void setSlowValue(int slowValue) {
		int oldValue = this.slowValue;
		this.slowValue = slowValue;
		fireBeanChanged(oldValue, slowValue);
	}

	@BeanAccessor
	public DurationType getSlowDurationType() {
		return slowDurationType;
	}

	@BeanAccessor
	public void setSlowDurationType(DurationType slowDurationType) {
		DurationType oldValue = this.slowDurationType;
		this.slowDurationType = slowDurationType;
		fireBeanChanged(oldValue, slowDurationType);
	}

	@BeanAccessor
	public int getVerySlowValue() {
		return verySlowValue;
	}

	@BeanAccessor
	public void setVerySlowValue(int verySlowValue) {
		int oldValue = this.verySlowValue;
		this.verySlowValue = verySlowValue;
		fireBeanChanged(oldValue, verySlowValue);
	}

	@BeanAccessor
	public DurationType getVerySlowDurationType() {
		return verySlowDurationType;
	}

	@BeanAccessor
	public void setVerySlowDurationType(DurationType verySlowDurationType) {
		DurationType oldValue = this.verySlowDurationType;
		this.verySlowDurationType = verySlowDurationType;
		fireBeanChanged(oldValue, verySlowDurationType);
	}

	@BeanAccessor
	public int getOverdueValue() {
		return overdueValue;
	}

	@BeanAccessor
	public void setOverdueValue(int overdueValue) {
		int oldValue = this.overdueValue;
		this.overdueValue = overdueValue;
		fireBeanChanged(oldValue, overdueValue);
	}

	@BeanAccessor
	public DurationType getOverdueDurationType() {
		return overdueDurationType;
	}

	@BeanAccessor
	public void setOverdueDurationType(DurationType overdueDurationType) {
		DurationType oldValue = this.overdueDurationType;
		this.overdueDurationType = overdueDurationType;
		fireBeanChanged(oldValue, overdueDurationType);
	}

	@BeanAccessor
	public SamplingThreshold getSamplingThreshold() {
		return samplingThreshold;
	}

	@BeanAccessor
	public void setSamplingThreshold(SamplingThreshold samplingThreshold) {
		SamplingThreshold oldValue = this.samplingThreshold;
		this.samplingThreshold = samplingThreshold;
		fireBeanChanged(oldValue, samplingThreshold);
	}

	@BeanAccessor
	public int getSampleFrequency() {
		return sampleFrequency;
	}

	@BeanAccessor
	public void setSampleFrequency(int sampleFrequency) {
		int oldValue = this.sampleFrequency;
		this.sampleFrequency = sampleFrequency;
		fireBeanChanged(oldValue, sampleFrequency);
	}

	@BeanAccessor
	public FrequencyUnit getSampleFrequencyUnit() {
		return sampleFrequencyUnit;
	}

	@BeanAccessor
	public void setSampleFrequencyUnit(FrequencyUnit sampleFrequencyUnit) {
		FrequencyUnit oldValue = this.sampleFrequencyUnit;
		this.sampleFrequencyUnit = sampleFrequencyUnit;
		fireBeanChanged(oldValue, sampleFrequencyUnit);
	}

	@BeanAccessor
	public boolean isSplitTree() {
		return splitTree;
	}

	@BeanAccessor
	public void setSplitTree(boolean splitTree) {
		boolean oldValue = this.splitTree;
		this.splitTree = splitTree;
		fireBeanChanged(oldValue, splitTree);
	}

	@BeanAccessor
	public boolean isErrorThrowableAsError() {
		return errorThrowableAsError;
	}

	@BeanAccessor
	public void setErrorThrowableAsError(boolean errorThrowableAsError) {
		boolean oldValue = this.errorThrowableAsError;
		this.errorThrowableAsError = errorThrowableAsError;
		fireBeanChanged(oldValue, errorThrowableAsError);
	}

	@BeanAccessor
	public boolean isRuntimeExceptionAsError() {
		return runtimeExceptionAsError;
	}

	@BeanAccessor
	public void setRuntimeExceptionAsError(boolean runtimeExceptionAsError) {
		boolean oldValue = this.runtimeExceptionAsError;
		this.runtimeExceptionAsError = runtimeExceptionAsError;
		fireBeanChanged(oldValue, runtimeExceptionAsError);
	}

	@BeanAccessor
	public boolean isCheckedExceptionAsError() {
		return checkedExceptionAsError;
	}

	@BeanAccessor
	public void setCheckedExceptionAsError(boolean checkedExceptionAsError) {
		boolean oldValue = this.checkedExceptionAsError;
		this.checkedExceptionAsError = checkedExceptionAsError;
		fireBeanChanged(oldValue, checkedExceptionAsError);
	}

	@BeanAccessor
	public boolean isLoggedErrorAsError() {
		return loggedErrorAsError;
	}

	@BeanAccessor
	public void setLoggedErrorAsError(boolean loggedErrorAsError) {
		boolean oldValue = this.loggedErrorAsError;
		this.loggedErrorAsError = loggedErrorAsError;
		fireBeanChanged(oldValue, loggedErrorAsError);
	}

	@BeanAccessor
	public boolean isLoggedWarningAsError() {
		return loggedWarningAsError;
	}

	@BeanAccessor
	public void setLoggedWarningAsError(boolean loggedWarningAsError) {
		boolean oldValue = this.loggedWarningAsError;
		this.loggedWarningAsError = loggedWarningAsError;
		fireBeanChanged(oldValue, loggedWarningAsError);
	}

	/**
	 * Whether end user monitoring data is collected for this invocation; only web policies do so.
	 */
	public boolean isEndUserSampling(SampleSource sampler) {
		return false;
	}

	/**
	 * The error text for an invocation's result, or null when the result is no error under this
	 * policy. A thrown Error, RuntimeException or checked exception counts according to its flag
	 * and is named by its class.
	 */
	public String getUsedError(Object error) {
		if (error == null) {
			return null;
		} else if (error instanceof Throwable) {
			boolean used;
			if (error instanceof Error) {
				used = errorThrowableAsError;
			} else if (error instanceof RuntimeException) {
				used = runtimeExceptionAsError;
			} else {
				used = checkedExceptionAsError;
			}
			return used ? error.getClass().getName() : null;
		} else {
			return getTransactionTypeSpecificUsedError(error);
		}
	}

	/**
	 * Results other than exceptions only count as errors for transaction types that know them.
	 */
	protected String getTransactionTypeSpecificUsedError(Object error) {
		return null;
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		active = in.readBoolean();
		slowValue = in.readInt();
		slowDurationType = DurationType.valueOf(in.readUTF());
		verySlowValue = in.readInt();
		verySlowDurationType = DurationType.valueOf(in.readUTF());
		overdueValue = in.readInt();
		overdueDurationType = DurationType.valueOf(in.readUTF());
		samplingThreshold = SamplingThreshold.valueOf(in.readUTF());
		sampleFrequency = in.readInt();
		sampleFrequencyUnit = FrequencyUnit.valueOf(in.readUTF());
		splitTree = in.readBoolean();
		errorThrowableAsError = in.readBoolean();
		runtimeExceptionAsError = in.readBoolean();
		checkedExceptionAsError = in.readBoolean();
		loggedErrorAsError = in.readBoolean();
		loggedWarningAsError = in.readBoolean();
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeBoolean(active);
		out.writeInt(slowValue);
		out.writeUTF(slowDurationType.name());
		out.writeInt(verySlowValue);
		out.writeUTF(verySlowDurationType.name());
		out.writeInt(overdueValue);
		out.writeUTF(overdueDurationType.name());
		out.writeUTF(samplingThreshold.name());
		out.writeInt(sampleFrequency);
		out.writeUTF(sampleFrequencyUnit.name());
		out.writeBoolean(splitTree);
		out.writeBoolean(errorThrowableAsError);
		out.writeBoolean(runtimeExceptionAsError);
		out.writeBoolean(checkedExceptionAsError);
		out.writeBoolean(loggedErrorAsError);
		out.writeBoolean(loggedWarningAsError);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}
}
