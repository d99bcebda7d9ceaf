package com.torrenex.agent.base.hook.jpa.query;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Hooks for the mock persistence provider {@code com.welneria.mock.jpa.MockEntityManager},
 * mapping its queries and entity operations
 * ({@code addObject}/{@code removeObject}/{@code persist}/{@code remove}) onto
 * the JPA statement recording infrastructure.
 */
public class MockEntityManagerHooks extends AbstractJpaInterceptor {
    /** JVM-internal name of the mock provider's entity manager class. */
    public static final String MOCK_ENTITY_MANAGER_CLASS = "com/welneria/mock/jpa/MockEntityManager";

    /**
     * The recorder and the primary-only flag are passed through unchanged to AbstractJpaInterceptor.
     */
    public MockEntityManagerHooks(StatementRecorder recorder, boolean loaded) {
        super(recorder, loaded);
    }

    /**
     * Registers the target object in the per-thread instance map under the
     * current statement snapshot.
     */
    public void trackEntity(Class<?> owner, Object entity, Object targetObject) {
        // The snapshot is taken from the current thread state, so the entity is tied to the
        // statement that is active on this thread at the time of the call.
        if (contextImpl.isActive()) {
            StatementRecorder.ThreadState threadState = state();
            threadState.snapshotsByKey.put(targetObject, recorder.snapshotOf(threadState));
        }
    }

    public void traceEntity(int subIdentifyingId, Class<?> identifyingId, Object originatingInstance, Object implementingInstance) {
        if (contextImpl.isActive()) {
            // The originating instance is not used. Only the implementing instance is recorded
            // against the given sub-identifier.
            recorder.startSpan(state(), null, implementingInstance, subIdentifyingId, true, true);
        }
    }

    public void endEntity(int subIdentifyingId, Class<?> identifyingId) {
        // This runs even when recording is disabled, so thread state that was opened earlier is
        // still closed.
        recorder.completePending(state());
    }

    public void beginEntity(Class<?> enteredClass, Object thisEntity) {
        if (contextImpl.isActive()) {
            // The entity's toString() becomes the statement text with kind 0. A null entity would
            // throw here.
            state().sessions.span = new StatementRecorder.StatisticsSpan(contextImpl, thisEntity.toString(), 0, null);
        }
    }

    public void enterEntity(Class<?> enteredClass) {
        // This is unconditional, so it stays paired with the end of the session even when
        // recording is disabled.
        recorder.beginSession();
    }

    @Override
    public InterceptionMethod[] primaryMethods() {
        return new InterceptionMethod[] {
                        new InterceptionDefinition("com/welneria/mock/jpa/MockTypedQuery", "getResultList", "()Ljava/util/List;",
                                16640).setTargetMethodName("query") };
    }

    @Override
    public InterceptionMethod[] secondaryMethods() {
        // Index 0 in each rule forwards the single entity argument to the target hook method.
        // persist and remove share the "origin" target.
        return new InterceptionMethod[] {
                        new InterceptionDefinition(MOCK_ENTITY_MANAGER_CLASS, "addObject", "(Ljava/lang/Object;)V", 16384)
                                        .setTargetMethodName("operation_6").setEnterParameterIndices(new int[] {0}),
                        new InterceptionDefinition(MOCK_ENTITY_MANAGER_CLASS, "removeObject", "(Ljava/lang/Object;)V", 16384)
                                        .setTargetMethodName("operation_5").setEnterParameterIndices(new int[] {0}),
                        new InterceptionDefinition(MOCK_ENTITY_MANAGER_CLASS, "persist", "(Ljava/lang/Object;)V", 6144)
                                        .setTargetMethodName("origin").setEnterParameterIndices(new int[] {0}),
                        new InterceptionDefinition(MOCK_ENTITY_MANAGER_CLASS, "remove", "(Ljava/lang/Object;)V", 6144)
                                        .setTargetMethodName("origin").setEnterParameterIndices(new int[] {0}) };
    }

}
