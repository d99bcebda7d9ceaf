/*
 * Tracks the total time and the smallest and largest whole-percent share that each recorded time
 * takes of its length; the getters report 95 or more as 100.
 */
package com.torrenex.callsite;

public class Percentage {
	private int minPercentage = 100;
	private int maxPercentage = 0;
	private long totalTime = 0;
	
	public void record(long time, long length) {
		this.totalTime += time;
		
		// Shares round to tens, so 3 of 10 gives 30. A share that rounds to 0 falls back to whole
		// percents, so 1 of 100 gives 1, and any positive time gets at least 1.
		double intervalPrercentage = time == 0 ? 0 : ((double)time / length);
		int iPctg = (int)(Math.round(intervalPrercentage * 10) * 10);
		if (intervalPrercentage > 0 && iPctg== 0) {
			iPctg = (int)Math.round(intervalPrercentage * 100);
		}
		if (time > 0 && iPctg == 0) {
			iPctg = 1;
		}
		
		if (iPctg > maxPercentage) {
			maxPercentage = iPctg;
		}
		if (iPctg < minPercentage) {
			minPercentage = iPctg;
		}
	}
	
	public int getMinPercentage() {
		if (minPercentage >= 95) {
			return 100;
		}
		return minPercentage;
	}
	
	public int getMaxPercentage() {
		if (maxPercentage >= 95) {
			return 100;
		}
		return maxPercentage;
	}
	
	public long getTotalTime() {
		return totalTime;
	}

	@Override
	public String toString() {
		return "Percentage{" +
				"minIntervalPercentage=" + minPercentage +
				", maxIntervalPercentage=" + maxPercentage +
				", totalTime=" + totalTime +
				'}';
	}
}
