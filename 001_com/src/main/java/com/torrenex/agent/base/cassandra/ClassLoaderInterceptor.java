package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Class loader probe (builtin.ClassLoaderProbe): one event per ClassLoader.loadClass call, named
 * by the requested class. There is one instance for the agent.
 */
public class ClassLoaderInterceptor extends NamedEventInterceptor {
	private static final ClassLoaderInterceptor INSTANCE = new ClassLoaderInterceptor();

	public static ClassLoaderInterceptor getInstance() {
		return INSTANCE;
	}

	private ClassLoaderInterceptor() {
		super(-5);
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
				new InterceptionDefinition("java/lang/ClassLoader", "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;", 8512)
						.setTargetMethodName("load").setEnterParameterIndices(new int[] {0})
		};
	}

	@Override
	public MetaData getMetaData() {
		ProbeDescriptor md = (ProbeDescriptor) MetaData.create("Class loading").setVisible(true).setRequired(true).setEditable(true);
		md.addIndexedCount("Loaded classes", new int[] {0}, "lc", true);
		md.setValues(new String[] {"Load class"});
		return md;
	}

	public void loadEnter(Class cls, Object loader, Object className) {
		begin("[CLASS] " + describe(className));
	}

	public void loadExit(Class cls) {
		end(0);
	}

	public void loadException(Throwable exception, Class cls) {
		discard();
	}
}
