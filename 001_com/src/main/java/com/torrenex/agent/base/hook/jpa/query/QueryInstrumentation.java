package com.torrenex.agent.base.hook.jpa.query;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The EclipseLink probe: its query executions go through the same query targets as the
 * Hibernate probes; EclipseLink has no batch interceptions of its own.
 */
public class QueryInstrumentation extends InstrumentationBase {

	static final String QUERY_IMPL_CLASS = "org/eclipse/persistence/internal/jpa/QueryImpl";
	static final String EJB_QUERY_IMPL_CLASS = "org/eclipse/persistence/internal/jpa/EJBQueryImpl";

	public QueryInstrumentation(StatementRecorder recorder, boolean queryParameters) {
		super(recorder, queryParameters);
	}

	@Override
	public InterceptionMethod[] getQueryInterceptions() {
		return new InterceptionMethod[] {
			new InterceptionDefinition(QUERY_IMPL_CLASS, "getResultList", "()Ljava/util/List;", 256).setTargetMethodName("query_0"),
			new InterceptionDefinition(QUERY_IMPL_CLASS, "getSingleResult", "()Ljava/lang/Object;", 256).setTargetMethodName("query_0"),
			new InterceptionDefinition(QUERY_IMPL_CLASS, "executeUpdate", "()I", 256).setTargetMethodName("query_0"),
			new InterceptionDefinition(EJB_QUERY_IMPL_CLASS, "getResultList", "()Ljava/util/List;", 256).setTargetMethodName("query_0"),
			new InterceptionDefinition(EJB_QUERY_IMPL_CLASS, "getSingleResult", "()Ljava/lang/Object;", 256).setTargetMethodName("query_0"),
		};
	}

	@Override
	public InterceptionMethod[] getBatchInterceptions() {
		return new InterceptionMethod[0];
	}

	@Override
	protected String getActionPackage() {
		return "org.eclipse.persistence.internal.sessions.";
	}
}
