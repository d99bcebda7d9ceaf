/*
 * Builds a transaction name from a range of URL path segments, optionally replacing numeric
 * segments with a placeholder. read and write move the two segment bounds and the replace flag in
 * the same order; the flag is on the stream only when the protocol context supports V4, and
 * otherwise keeps its current value, which is true by default. Each setter passes the old and new
 * value to fireBeanChanged. appendName takes the URL from the caller's TransactionEnvironment and
 * hands it, with the range and flag, to NumericIdMasker.
 */
package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.base.util.NumericIdMasker;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.transactions.EnvironmentException;
import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UrlSegmentsElement extends NamingElement {

	/**
	 * Read once, at class initialization, from the numericIdPlaceholder agent property, falling
	 * back to the masker's own placeholder constant.
	 */
	public static final String ID_PLACEHOLDER = AgentConfig.getProperty("numericIdPlaceholder", NumericIdMasker.ID_PLACEHOLDER);

	public interface TransactionEnvironment {
		String getUrl();
	}

	/**
	 * Both bounds default to 1, so a default element covers only segment 1, as getDisplayName
	 * shows.
	 */
	private int fromSegment = 1;
	private int toSegment = 1;
	private boolean replaceNumericIds = true;

	public UrlSegmentsElement() {
	}

	public UrlSegmentsElement(int fromSegment, int toSegment) {
		this.fromSegment = fromSegment;
		this.toSegment = toSegment;
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		fromSegment = in.readInt();
		toSegment = in.readInt();
		// The flag is only present for V4 peers, so read must test the same condition as write or
		// every later field on the stream would shift.
		if (context.supports(ProtocolVersion.V4)) {
			replaceNumericIds = in.readBoolean();
		}
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeInt(fromSegment);
		out.writeInt(toSegment);
		if (context.supports(ProtocolVersion.V4)) {
			out.writeBoolean(replaceNumericIds);
		}
	}

	@BeanAccessor
	public int getFromSegment() {
		return fromSegment;
	}

	@BeanAccessor
	public void setFromSegment(int fromSegment) {
		int oldValue = this.fromSegment;
		this.fromSegment = fromSegment;
		fireBeanChanged(oldValue, fromSegment);
	}

	@BeanAccessor
	public boolean isReplaceNumericIds() {
		return replaceNumericIds;
	}

	@BeanAccessor
	public void setReplaceNumericIds(boolean replaceNumericIds) {
		boolean oldValue = this.replaceNumericIds;
		this.replaceNumericIds = replaceNumericIds;
		fireBeanChanged(oldValue, replaceNumericIds);
	}

	@BeanAccessor
	public int getToSegment() {
		return toSegment;
	}

	public void setToSegment(int toSegment) {
		int oldValue = this.toSegment;
		this.toSegment = toSegment;
		fireBeanChanged(oldValue, toSegment);
	}

	@Override
	public String getDisplayName() {
		String suffix = replaceNumericIds ? ", replace numeric segments with <id>" : "";
		// A single segment gets the singular label; e.g. bounds 2 and 4 with replacement on give
		// "URL segments 2 to 4, replace numeric segments with <id>".
		if (fromSegment == toSegment) {
			return "URL segment " + fromSegment + suffix;
		}
		return "URL segments " + fromSegment + " to " + toSegment + suffix;
	}

	@Override
	public boolean canBeStatic() {
		// The name depends on each request's URL, so this element always reports false here.
		return false;
	}

	@Override
	public boolean isIdentical(NamingElement obj) {
		if (!super.isIdentical(obj)) {
			return false;
		}
		UrlSegmentsElement other = (UrlSegmentsElement) obj;
		return fromSegment == other.fromSegment && toSegment == other.toSegment &&
				replaceNumericIds == other.replaceNumericIds;
	}

	public void appendName(StringBuilder sb, TransactionEnvironment env) throws EnvironmentException {
		// The URL is fetched from env on every call, so one element yields a different name for
		// each request URL.
		NumericIdMasker.appendMaskedPath(sb, env.getUrl(), fromSegment, toSegment, replaceNumericIds, ID_PLACEHOLDER, false);
	}

}
