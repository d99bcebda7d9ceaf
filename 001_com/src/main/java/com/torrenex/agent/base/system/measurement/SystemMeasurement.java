package com.torrenex.agent.base.system.measurement;

/**
 * One value of the system telemetry. The id is the type under which the value is sent.
 */
public abstract class SystemMeasurement {
	private final int id;
	private final String name;

	protected SystemMeasurement(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The current value, or Long.MIN_VALUE if it cannot be read.
	 */
	public abstract long sample();
}
