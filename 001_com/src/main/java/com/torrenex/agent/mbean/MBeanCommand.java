/*
 * Base class for MBean commands; the request is found in the protocol context under "parameter".
 * finish parses its object name, asks MBeanRegistry for the server that hosts it and hands both to
 * the subclass's invokeOnMBean. Any failure is turned into a message plus a formatted stack trace,
 * and those two strings are what write sends and read restores. Subclasses that add fields call
 * super.read and super.write first, so the two strings always lead the stream.
 */
package com.torrenex.agent.mbean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import com.torrenex.agent.base.mbean.ValueCodec;
import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;

public abstract class MBeanCommand<T extends MBeanRequest> extends BaseResult implements ErrorInfo {
	private String message;
	private String stackTrace;

	@Override
	public String getMessage() {
		return this.message;
	}

	@Override
	public String getStackTrace() {
		return this.stackTrace;
	}

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		this.message = ValueCodec.readString(in);
		this.stackTrace = ValueCodec.readString(in);
	}

	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		ValueCodec.writeString(out, this.message);
		ValueCodec.writeString(out, this.stackTrace);
	}

	/**
	 * Fills message and stackTrace from the outcome; on success both stay unset, which the reader
	 * sees as no error.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void finish(ProtocolContext ctx) {
		MBeanRequest params = (MBeanRequest) ctx.getAttribute("parameter");
		try {
			ObjectName name = ObjectName.getInstance(params.getObjectName());
			MBeanServer server = MBeanRegistry.findServer(name);
			// A null server means no known server hosts the name; only the message is set in that
			// case, and the stack trace stays empty.
			if (server != null)
				invokeOnMBean(ctx, (T) params, name, server);
			else
				this.message = "MBean not found";
		} catch (MBeanException ex) {
			handleException(ex);
		} catch (RuntimeMBeanException ex) {
			handleException(ex);
		} catch (Throwable ex) {
			handleError(ex);
		}
	}

	protected abstract void invokeOnMBean(ProtocolContext ctx, T params, ObjectName name,
			MBeanServer server) throws Exception;

	// reports the exception wrapped by the MBean exception, if there is one
	private void handleException(Exception ex) {
		if (ex.getCause() != null)
			handleError(ex.getCause());
		else
			handleError(ex);
	}

	/**
	 * Logs the throwable, then keeps its message, falling back to the class name when the message
	 * is null or empty; for example, a bare NullPointerException yields
	 * "java.lang.NullPointerException".
	 */
	private void handleError(Throwable th) {
		LogFacade.log(LogCategory2.MBEAN, 1, true, th);
		this.message = ((th.getMessage() == null) || (th.getMessage().isEmpty()) ? th.getClass().getName()
				: th.getMessage());
		this.stackTrace = AgentFlags.formatStackTrace(null, th);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V2;
	}
}
