/*
 * Client-to-server RPC that reports a picked date range to the server.
 */
package org.vaadin.addons.datetimerangepicker.client;

import com.vaadin.shared.communication.ServerRpc;

import java.util.Date;

public interface DateTimeRangeFieldServerRpc extends ServerRpc {
	
	/**
	 * Sends both ends of the range together in one call.
	 */
	void valueChanged(Date startDate, Date endDate);

}
