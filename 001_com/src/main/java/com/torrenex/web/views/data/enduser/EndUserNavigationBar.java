/*
 * End-user navigation bar; init runs once the superclass constructor has finished.
 */
package com.torrenex.web.views.data.enduser;

import com.torrenex.web.views.data.common.transaction.TransactionNavigationBar;

public class EndUserNavigationBar extends TransactionNavigationBar {

	public EndUserNavigationBar(EndUserView view) {
		super(view);
		init();
	}
}
