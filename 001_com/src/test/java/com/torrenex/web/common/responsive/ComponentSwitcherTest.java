package com.torrenex.web.common.responsive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vaadin.server.ClientConnector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A container whose content follows the browser window size, and is not kept once the view drops it. */
class ComponentSwitcherTest {

	private int connectorIds;

	@AfterEach
	void clearUi() {
		UI.setCurrent(null);
	}

	@Test
	void discardedContainerIsCollectedWhileLiveOneStillSwitches() throws InterruptedException {
		UI ui = new UI() {
			@Override
			protected void init(VaadinRequest request) {
			}
		};
		Lock lock = new ReentrantLock();
		lock.lock();
		// A session, so the UI and the container put into it count as attached.
		ui.setSession(new VaadinSession(null) {
			@Override
			public Lock getLockInstance() {
				return lock;
			}

			@Override
			public String createConnectorId(ClientConnector connector) {
				return String.valueOf(++connectorIds);
			}
		});
		UI.setCurrent(ui);
		ui.getPage().updateBrowserWindowSize(1600, 1000, true);

		Panel live = new Panel();
		new ComponentSwitcher(Orientation.HORIZONTAL, 800, live, size -> new Label(size + " " + live.getCaption()));
		ui.setContent(live);
		WeakReference<Panel> ref = discardedContainer();
		for (int i = 0; i < 50 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(ref.get());

		// the live container's switcher outlives the collections and still follows a resize
		ui.getPage().updateBrowserWindowSize(600, 1000, true);
		assertEquals("SMALL null", ((Label) live.getContent()).getValue());
	}

	/** A container with a switcher whose factory captures it, of which only a weak reference is left. */
	private static WeakReference<Panel> discardedContainer() {
		Panel discarded = new Panel();
		new ComponentSwitcher(Orientation.HORIZONTAL, 800, discarded, size -> new Label(size + " " + discarded.getCaption()));
		return new WeakReference<>(discarded);
	}
}
