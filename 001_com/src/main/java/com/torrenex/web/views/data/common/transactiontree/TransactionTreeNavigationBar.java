/*
 * Extends the transaction navigation bar with a comparison section that a
 * TransactionTreeComparisonHandler manages. configure creates the handler, and addSection puts its
 * toggle button and controls into each section. Comparison is active while the handler's layout is
 * visible. updateControls ends it automatically when the bar returns to "now". Cursor changes and
 * comparison-time queries are forwarded to the handler. The navigation target and the interval
 * provider are both the owning AbstractTransactionView.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.torrenex.web.views.data.common.timeline.AbstractTransactionView;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.util.Direction;
import com.torrenex.web.views.data.common.timerange.IntervalProvider;
import com.torrenex.web.views.data.common.timeline.NavigationBar.NavigationBarSection;
import com.torrenex.web.views.data.common.transaction.TransactionNavigationBar;
import com.torrenex.web.views.data.common.transaction.TransactionNavigationTarget;

import java.util.List;

public class TransactionTreeNavigationBar extends TransactionNavigationBar {
	private TransactionTreeComparisonHandler handler;

	public TransactionTreeNavigationBar(AbstractTransactionView<?> navigator) {
		super(navigator);
		// init runs after the superclass constructor, and the handler only exists once configure
		// has run.
		init();
	}

	@Override
	protected void configure() {
		super.configure();
		handler = new TransactionTreeComparisonHandler(this);
	}

	@Override
	protected void addSectionIndexes(List<Integer> sections) {
		super.addSectionIndexes(sections);
		// An extra section index is added after the inherited ones.
		sections.add(370);
	}

	@Override
	protected void addSection(NavigationBarSection section) {
		super.addSection(section);
		section.addComponentTo(handler.getButton());
		handler.update(section);
	}

	@Override
	protected int getBarWidth() {
		// The width evaluates to 720.
		return 1080 - 320 - 40;
	};

	protected AbstractTransactionView<?> getTransactionView() {
		// The superclass target is cast back to the view passed to the constructor. The overridden
		// getNavigationTarget calls this method, so the chain ends at super and does not recurse.
		return (AbstractTransactionView<?>) super.getNavigationTarget();
	};

	@Override
	public void updateControls() {
		super.updateControls();
		// Comparing against a past window is incompatible with "now" mode, so the comparison is
		// collapsed and the cursor is moved back to the current position.
		if (isEndModeNow() && isComparing()) {
			resetComparison();
			// switch back to the current cursor
			getTransactionView().changeCursor(Direction.CURRENT);
		}
	}

	public void resetComparison() {
		if (isComparing()) {
			// Collapsing the handler clears its date field and triggers its own cursor reset
			// through onExpandedChanged.
			handler.setExpanded(false);
		}
	}

	public long getComparisonTime() {
		return handler.getComparisonTime();
	}

	public boolean isComparing() {
		return handler.isLayoutVisible();
	}

	/**
	 * Forwards a cursor change to the comparison handler.
	 */
	public void onCursorChanged(TransactionCursor cursor) {
		handler.onCursorChanged(cursor);
	}

	@Override
	protected TransactionNavigationTarget getNavigationTarget() {
		return getTransactionView();
	};

	@Override
	protected IntervalProvider getIntervalProvider() {
		return getTransactionView();
	}
}
