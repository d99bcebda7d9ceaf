package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;

/**
 * The timer trigger runs its actions after an offset and then at intervals.
 */
public class TimerTrigger extends Trigger {
	public static final int DEFAULT_OFFSET = 1;
	public static final String DEFAULT_OFFSET_UNIT = "m"; //$NON-NLS-1$
	public static final int DEFAULT_INTERVAL = 1;
	public static final String DEFAULT_INTERVAL_UNIT = "m"; //$NON-NLS-1$
	public static final String UNLIMITED = "unlimited"; //$NON-NLS-1$
	public static final int DEFAULT_COUNT = 1;
	private long offset;
	private long interval;
	private int count;
	private boolean unlimited;
	/**
	 * The thread starts in the constructor and is never restarted; stop only sets a flag.
	 */
	private final TimerThread timer = new TimerThread();

	/**
	 * Constructor used by loading from the config.
	 * 
	 * @param definition
	 *            The trigger definition read from the parameters.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public TimerTrigger(ConfigNode definition) throws IOException {
		super(definition);
		offset = TriggerRegistry.toMillis(definition.getInt("offsetTime", //$NON-NLS-1$
				DEFAULT_OFFSET), definition.getAttribute("offsetTimeUnit", DEFAULT_OFFSET_UNIT)); //$NON-NLS-1$ //$NON-NLS-2$
		interval = TriggerRegistry.toMillis(definition.getInt("intervalTime", //$NON-NLS-1$
				DEFAULT_INTERVAL),
				definition.getAttribute("intervalTimeUnit", DEFAULT_INTERVAL_UNIT)); //$NON-NLS-1$
		unlimited = UNLIMITED.equals(definition.getAttribute("type", UNLIMITED)); //$NON-NLS-1$
		count = definition.getInt("count", DEFAULT_COUNT); //$NON-NLS-1$
		timer.start();
	}

	@Override
	public void stop() {
		timer.stopped = true;
	}

	@Override
	protected void onStateChanged(boolean active) {
		// NOP
	}
	
	private class TimerThread extends Thread {
		private volatile boolean stopped;

		public TimerThread() {
			super("_zendeno_trigger_timer"); //$NON-NLS-1$
			setDaemon(true);
		}

		@Override
		public void run() {
			int counter = 0;
			// The first wait uses the offset, later ones use the interval; count is ignored when
			// unlimited.
			while (!stopped && (unlimited || counter < count)) {
				try {
					Thread.sleep(counter == 0 ? offset : interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// After an interrupted sleep, actions may run early; an inactive trigger still
				// consumes a count.
				if (!stopped && isActive()) {
					TriggerRegistry.runActionsNow(getActions());
				}
				counter++;
			}
		}
	}
}
