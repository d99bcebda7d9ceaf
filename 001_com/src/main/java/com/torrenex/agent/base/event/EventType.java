/*
 * A closed set of three event kinds held as constants compared by identity; the private
 * constructor keeps other code from adding more, and the label appears in create's error message.
 */
package com.torrenex.agent.base.event;

public class EventType {
	public static final EventType DURATION_ONLY = new EventType("duration only");
	public static final EventType THROUGHPUT = new EventType("throughput");
	public static final EventType FLEXIBLE = new EventType("flexible");

	private String label;

    private EventType(final String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
