/*
 * Streams names of loaded classes as a flagged list, where each name follows a true flag and a
 * false flag ends it. read collects names until it sees false, and the sending side filters them
 * using the request's includeAll flag.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.request.ClassNamesRequest;
import com.torrenex.agent.instrument.InstrumentationManager;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds all class names from a request.
 * 
 */
public class ClassNamesResult extends BaseResult {
	private List<String> classNames;

	public List<String> getClassNames() {
		return classNames;
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		classNames = new ArrayList<String>();
		while (in.readBoolean()) {
			String name = in.readUTF();
			classNames.add(name);
		}
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		ClassNamesRequest parameter = (ClassNamesRequest) context.get("parameter");
		boolean includeAll = parameter.isIncludeAll();
		InstrumentationManager instrumentationManager = InstrumentationManager.getInstance();
		for (Class<?> cls : instrumentationManager.getLoadedClasses()) {
			// Array and primitive classes and names starting with __ejt are skipped, even with
			// includeAll.
			if (!cls.isArray() && !cls.isPrimitive() && !cls.getName().startsWith("__ejt")) {
				if (includeAll) {
					out.writeBoolean(true);
					out.writeUTF(cls.getName());
				} else if (cls.getClassLoader() != null) {
					// Without includeAll, a class is sent only if it has a non-null loader and
					// classify returns 4 for its slash form, e.g. java/util/Map for java.util.Map.
					if (instrumentationManager.getClassTransformer().classify(cls.getName().replace('.', '/')) == 4) {
						out.writeBoolean(true);
						out.writeUTF(cls.getName());
					}
				}
			}
		}
		out.writeBoolean(false);
	}

}
