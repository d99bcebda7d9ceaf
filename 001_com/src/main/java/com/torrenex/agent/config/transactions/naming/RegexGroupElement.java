/*
 * Names a transaction from one capturing group of a regular-expression match that the environment
 * provides. The group index is the only state. It defaults to 1, is compared in isIdentical, and
 * is written and read as a single int. setGroupIndex reports each change through fireBeanChanged.
 * canBeStatic returns false because the appended text comes from the matcher given on each call.
 */
package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.transactions.EnvironmentException;
import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;

public class RegexGroupElement
    extends NamingElement
{
	public static interface TransactionEnvironment
    {
		public Matcher getMatcher();

	}
	private int groupIndex = 1;


	public RegexGroupElement(int groupIndex)
    {
		this.groupIndex = groupIndex;
	}

	@BeanConstructor
	public RegexGroupElement()
    {
	}

	@Override
	public boolean isIdentical(NamingElement other)
    {
		if (!super.isIdentical(other))
        {
			return false;
		}

		// This line is reached only after super.isIdentical has returned true for the other
		// element.
		RegexGroupElement otherElement = (RegexGroupElement) other;
		return (groupIndex == otherElement.groupIndex);
	}


	@Override
	public void read(ProtocolContext context, DataInputStream in)
		throws IOException
    {
		groupIndex = in.readInt();
	}


	@Override
	public void write(ProtocolContext context, DataOutputStream out)
		throws IOException
    {
		out.writeInt(groupIndex);
	}


	/**
	 * @return the groupIndex
	 */
	@BeanAccessor
	public int getGroupIndex()
    {
		return groupIndex;
	}


	/**
	 * @param groupIndex
	 *            the groupIndex to set
	 */
	@BeanAccessor
	public void setGroupIndex(int groupIndex)
    {
		int oldValue = this.groupIndex;
		this.groupIndex = groupIndex;

		fireBeanChanged(oldValue, groupIndex);
	}

	@Override
	public String getDisplayName()
    {
		return "Regex group " + groupIndex;
	}

	@Override
	public boolean canBeStatic()
    {
		return false;
	}

	public void appendName(StringBuilder builder, TransactionEnvironment env)
		throws EnvironmentException
    {
		Matcher matcher = env.getMatcher();

		if (matcher == null)
        {
			throw new EnvironmentException("no regexp expression");
		}
		else if (matcher.groupCount() < groupIndex)
        {
			throw new EnvironmentException("group count is " + matcher.groupCount()
				+ ", group index " + groupIndex + " does not exist");
		}

		// A group that took no part in the match returns null, which StringBuilder appends as the
		// text "null". matcher.group throws IllegalStateException if no match has been made.
		builder.append(matcher.group(groupIndex));
	}

}
