/*
 * Lists the declared methods of one loaded class: write looks up the class named by the request
 * parameter in the protocol context and sends the class name, method name and descriptor of each
 * method, while read restores the same count-prefixed list.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.util.MethodDescriptors;
import com.torrenex.agent.instrument.InstrumentationManager;
import com.torrenex.agent.request.ClassParameter;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ClassMethodsResult extends BaseResult
{
	/**
	 * Both read and write append to this list, so reusing one instance accumulates entries.
	 */
	private List<AttributeValue> methods = new ArrayList<AttributeValue>();

	public ClassMethodsResult()
	{
	}

	public List<AttributeValue> getMethods()
	{
		return methods;
	}

	@Override
	public void read(ProtocolContext context, DataInputStream input) throws IOException
	{
		int methodCount = input.readInt();
		for (int i = 0; i < methodCount; i++)
		{
			AttributeValue attrib = new AttributeValue();
			attrib.read(context, input);
			methods.add(attrib);
		}
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream output) throws IOException
	{
		try
		{
			// Any failure during lookup, including a missing or wrong-typed parameter, is logged
			// and the list is still written, possibly with zero entries.
			ClassParameter hp = (ClassParameter) context.get("parameter");
			Class<?> clazz = InstrumentationManager.getInstance().findLoadedClass(hp.getClassName());
			// A class that is not found leaves the list unchanged, so only the count of zero is
			// sent.
			if (clazz != null)
			{
				for (Method m : clazz.getDeclaredMethods())
					methods.add(new AttributeValue(clazz.getName(), m.getName(), MethodDescriptors.describe(m)));
			}
		}
		catch (Throwable e)
		{
			AgentConstants.logError(e);
		}

		output.writeInt(methods.size());
		for (AttributeValue attrib : methods)
			attrib.write(context, output);
	}
}
