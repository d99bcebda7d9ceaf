package com.torrenex.agent.sampling;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.config.transactions.FrequencyUnit;
import com.torrenex.agent.config.transactions.Policy;
import com.torrenex.agent.util.LogFacade;

import java.util.Random;

import javax.annotation.concurrent.GuardedBy;

/**
 * Creates samples on a given fixed frequency.
 * 
 */
public class PeriodicSampler extends SampleSource {
	/**
	 * Averages are only published once more invocations than this have been recorded, so a few
	 * early outliers do not set the average.
	 */
	private static final int minInvocationsForAverage = AgentConfig.getInt("minimumInvocationsForAverage", 10);
	/**
	 * Stored in averageInt when the average does not fit an int; getAverage then falls back to
	 * averageLong.
	 */
	private static final int overflowMarker = -2;

	private long totalDuration;
	private long invocationCount;
	private int averageInt = -1;
	private volatile long averageLong = -1;

	/**
	 * Written under the monitor; shouldSample reads the sampling flag first without locking and
	 * only then takes the lock to consume a pending sample.
	 */
	@GuardedBy("this")
	private int pendingSamples = 0;
	private boolean sampling = false;
	private Policy policy;
	private long lastSampleTime;
	private long lastSampledCount;

	/**
	 * {@inheritDoc}
	 */
	public PeriodicSampler(String name, int index, long alternativeQuota) {
		super(name, index, alternativeQuota);
	}

	/**
	 * Adds the given number of samples to the pending items.
	 * 
	 * @param samples the samples to add
	 */
	@Override
	public synchronized void addPendingSamples(int samples) {
		this.pendingSamples += samples;
		sampling = true;
	}

	private synchronized boolean requestSample() {
		LogFacade.log(LogCategory2.SAMPLING, 5, true, (Object)("request periodic sample for " + getName()));

		sampling = true;

		// A new sample is granted only when none is pending, so repeated requests do not pile up
		// samples.
		if (pendingSamples <= 0) {
			pendingSamples = 1;
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldSample(Policy policy) {
		if ((policy != null) && (policy.getSampleFrequency() > 0)) {
			// A frequency of one per request means every call samples, so the pending-sample
			// bookkeeping is skipped and no policy is stored.
			if (policy.getSampleFrequencyUnit() == FrequencyUnit.REQUESTS && policy.getSampleFrequency() == 1) {
				return true;
			}
			this.policy = policy;
		}

		if (sampling) {
			synchronized (this) {
				if (pendingSamples <= 0) {
					return false;
				}
				else {
					// When the last pending sample is consumed, the sampling flag is cleared so
					// later calls return without locking.
					pendingSamples--;
					if (pendingSamples == 0) {
						sampling = false;
					}
					return true;
				}
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Records the duration/count of something.
	 * 
	 * @param count the number of invocations
	 * @param duration the total duration
	 */
	public void recordDuration(long count, long duration) {
		invocationCount += count;
		totalDuration += duration;
	}

	/**
	 * Computes the average duration.
	 */
	public void computeAverage() {
		if (invocationCount > minInvocationsForAverage) {
			long average = totalDuration / invocationCount;
			// Averages of Integer.MAX_VALUE or more are flagged with the overflow marker instead
			// of being truncated by the int cast.
			if (average < Integer.MAX_VALUE) {
				averageInt = (int)average;
			}
			else {
				averageInt = overflowMarker;
			}
			averageLong = average;
		}
	}

	/**
	 * Decides whether a sample should be taken based on the requested policy.
	 * 
	 * @param nanos the current time stamp in nanoseconds
	 * @param random the random number generator to use
	 * @return whether sampling should be activated
	 */
	public boolean decideSample(long nanos, Random random) {
		Policy policy = this.policy;
		if (policy != null) {
			FrequencyUnit unit = policy.getSampleFrequencyUnit();
			if (unit == FrequencyUnit.REQUESTS) {
				// With a frequency of 5, a sample is requested once the next invocation would be
				// the fifth since the last sampled count.
				if (lastSampledCount + policy.getSampleFrequency() <= invocationCount + 1) {
					lastSampledCount = invocationCount;
					return requestSample();
				}
			}
			else {
				long scheduleNanos = unit.getNanos(policy.getSampleFrequency());
				if (lastSampleTime == 0 || nanos - lastSampleTime > scheduleNanos) {
					// plus/minus 10 %
					lastSampleTime = nanos + (scheduleNanos * (1000 - random.nextInt(2000))) / 10000;
					return requestSample();
				}
			}
		}
		return false;
	}

	/**
	 * Returns the average execution time.
	 * 
	 * @return the average, or -1
	 */
	@Override
	public long getAverage() {
		// averageInt stays -1 until enough invocations are seen, so -1 is returned until the first
		// average is computed.
		if (averageInt == overflowMarker) {
			return averageLong;
		}
		else {
			return averageInt;
		}
	}

}
