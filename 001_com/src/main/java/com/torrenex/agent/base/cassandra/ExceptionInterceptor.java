package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Exception probe (builtin.ExceptionProbe): one event per created throwable, named by its class.
 * Every Throwable constructor fills in the stack trace, so fillInStackTrace sees each new
 * throwable once its object is initialized.
 */
public class ExceptionInterceptor extends NamedEventInterceptor {

	public ExceptionInterceptor() {
		super(-19);
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
				new InterceptionDefinition("java/lang/Throwable", "fillInStackTrace", "()Ljava/lang/Throwable;", 8512)
						.setTargetMethodName("create")
		};
	}

	@Override
	public MetaData getMetaData() {
		ProbeDescriptor md = (ProbeDescriptor) MetaData.create("Exceptions").setVisible(true).setRequired(true).setEditable(true);
		md.addIndexedCount("Created exceptions", new int[] {0}, "ce", true);
		md.setValues(new String[] {"Exception"});
		return md;
	}

	public void createEnter(Class cls, Object throwable) {
		begin("[EXCEPTION] " + (throwable == null ? "<null>" : throwable.getClass().getName()));
	}

	public void createExit(Class cls) {
		end(0);
	}

	public void createException(Throwable exception, Class cls) {
		discard();
	}
}
