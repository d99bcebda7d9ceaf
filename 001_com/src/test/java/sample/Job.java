package sample;

/**
 * A job class of a monitored program's own (the agent weaves no class under com.torrenex.agent): its
 * run runs the task it is given.
 */
public class Job {
	public void run(Runnable task) {
		task.run();
	}
}
