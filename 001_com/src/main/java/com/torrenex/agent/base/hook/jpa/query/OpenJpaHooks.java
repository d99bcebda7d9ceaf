/*
 * Connects OpenJPA query execution, flushes and row-level writes to a StatementRecorder through
 * hook methods, and lists which OpenJPA methods are intercepted and which hook name each one
 * targets. Query hooks put a statistics span on the per-thread session root unless one is already
 * set. Session begin and end calls are made whether or not the context is active, so they stay
 * paired. Entity-tracking hooks store the recorder's current snapshot per instance in the thread's
 * snapshotsByKey map. Row and association hooks later look up an owner there, or the managed
 * instance behind a row's primary key, to start spans or push snapshots. Reflective reads of
 * OpenJPA objects go through OpenJpaDispatcher, which retries a read with the other get flag after
 * an IllegalArgumentException, and through OpenJpaReflector, which resolves each getter on first
 * use from a named OpenJPA type.
 */
package com.torrenex.agent.base.hook.jpa.query;

import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.ValueSnapshot;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.reflect.ClassMatcher;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Hooks for the Apache OpenJPA persistence provider, mapping its query execution
 * ({@code QueryImpl.execute}), flushes ({@code BrokerImpl.flush}) and row operations onto the
 * JPA statement recording infrastructure.
 */
public class OpenJpaHooks extends AbstractJpaInterceptor {
    /**
     * The recorder and the flag are passed unchanged to AbstractJpaInterceptor.
     */
    public OpenJpaHooks(StatementRecorder recorder, boolean loaded) {
        super(recorder, loaded);
    }

    /** Statement kinds derived from the query language. */
    private static final int KIND_OTHER = 0;
    /**
     * Passed as the kind argument of StatisticsSpan for executed queries; see statementKind for
     * how a query's language maps to a kind.
     */
    private static final int KIND_SQL = 1;
    private static final int KIND_CRITERIA = 2;

    public void startQuery(Class<?> enteredClass, Object thisQuery) {
        if (contextImpl.isActive()) {
            StatementRecorder.ThreadState threadState = state();
            StatementRecorder.SessionTracking root = threadState.sessions;
            // A span already on the root is kept, so a nested or repeated query call cannot
            // replace it.
            if (root.span != null) {
                return;
            }
            // The root stays inactive until enterPersistPhase or enterRemovePhase sets it active
            // again.
            root.setActive(false);
            // The span is labelled with the query's toString.
            root.span = new StatementRecorder.StatisticsSpan(contextImpl, thisQuery.toString(), statementKind(threadState, thisQuery), null);
        }
    }

    public void enterStatement(Class<?> enteredClass) {
        // This call is not gated on isActive, so it stays paired with the ungated endSession calls
        // in the exit, fail and abort hooks.
        recorder.beginSession();
    }

    /**
     * A failure ends the session in the same way as a normal exit.
     */
    public void failStatement(Throwable throwable, Class<?> enteredClass) {
        recorder.endSession();
    }

    public void startNamedQuery(Class<?> enteredClass, Object thisQuery, Class<?> queryClass) {
        if (contextImpl.isActive()) {
            StatementRecorder.SessionTracking root = state().sessions;
            if (root.span != null) {
                return;
            }
            root.setActive(false);
            // A named query is labelled with its query class name and a fixed kind of 4, instead
            // of a kind read from its language.
            root.span = new StatementRecorder.StatisticsSpan(contextImpl, queryClass.getName(), 4, null);
        }
    }

    public void exitStatement(Class<?> enteredClass) {
        // Enter begins and exit ends the session metric, so their calls have to stay balanced.
        recorder.endSession();
    }

    public void abortStatement(Throwable throwable, Class<?> enteredClass) {
        recorder.endSession();
    }

    /**
     * Only finishing is gated on isActive; exitFlush clears the session in every case.
     */
    public void endFlush(Class<?> enteredClass, Object thisBroker) {
        if (contextImpl.isActive()) {
            recorder.finishSession();
        }
    }

    public void exitFlush(Class<?> enteredClass) {
        recorder.clearSession();
    }

    public void trackInstance(Class<?> enteredClass, Object proxy, Object instance) {
        if (contextImpl.isActive()) {
            StatementRecorder.ThreadState threadState = state();
            // The entries stored here are what recordAssociation later looks up to find an owner's
            // snapshot.
            threadState.snapshotsByKey.put(instance, recorder.snapshotOf(threadState));
        }
    }

    /**
     * Registers the value under the current snapshot, and the key as well unless it is a
     * {@code String} or a {@code Number}.
     */
    public void trackBoth(Class<?> enteredClass, Object proxy, Object key, Object value) {
        if (contextImpl.isActive()) {
            StatementRecorder.ThreadState threadState = state();
            ValueSnapshot snapshot = recorder.snapshotOf(threadState);
            Map<Object, ValueSnapshot> instances = threadState.snapshotsByKey;
            instances.put(value, snapshot);
            // Keys that are Strings or Numbers, such as "name" or 42, are never registered; any
            // other key object is stored under the same snapshot as the value.
            if (!(key instanceof String || key instanceof Number)) {
                instances.put(key, snapshot);
            }
        }
    }

    public void trackIfAbsent(Class<?> enteredClass, Object proxy, Object instance) {
        if (contextImpl.isActive()) {
            StatementRecorder.ThreadState threadState = state();
            Map<Object, ValueSnapshot> instances = threadState.snapshotsByKey;
            // An existing non-null entry keeps the snapshot it was first stored with; only an
            // instance with no entry, or a null one, gets the current snapshot.
            if (instances.get(instance) == null) {
                instances.put(instance, recorder.snapshotOf(threadState));
            }
        }
    }

    public void recordStateUpdate(Class<?> enteredClass, Object proxy, Object instance) {
        if (contextImpl.isActive()) {
            recorder.pushSnapshot(state(), instance);
        }
    }

    public void enterPersistPhase(Class<?> enteredClass) {
        // Re-enables the session root that startQuery and startNamedQuery set inactive.
        state().sessions.setActive(true);
    }

    /**
     * Records the action of a batched row and links the row to its statement.
     */
    public void recordRowUpdate(Class<?> enteredClass, Object proxy, Object statement, Object row) {
        if (contextImpl.isActive()) {
            StatementRecorder.ThreadState threadState = state();
            // With pre set to true, recordRowState passes the row as the first startSpan argument
            // and false for the !pre argument.
            recordRowState(threadState.openJpaDispatcher(), row, true);
            // The statement and row are handed together to trackPending.
            recorder.trackPending(threadState, statement, row);
        }
    }

    public void recordRow(Class<?> enteredClass, Object proxy, Object instance) {
        if (contextImpl.isActive()) {
            // The false argument is forwarded unchanged to enterBatch.
            recorder.enterBatch(state(), instance, false);
        }
    }

    public void finishTransaction(Class<?> enteredClass) {
        // Runs even when the context is inactive, so the batch is always ended and its state reset
        // to false, false.
        StatementRecorder.ThreadState threadState = state();
        recorder.endBatch(threadState);
        threadState.batch.setState(false, false);
    }

    public void recordAssociation(Class<?> enteredClass, Object fieldMapping, Object stateManager) {
        if (contextImpl.isActive()) {
            StatementRecorder.ThreadState threadState = state();
            OpenJpaDispatcher dispatcher = state().openJpaDispatcher();
            Integer associationType = dispatcher.associationTypeOf(fieldMapping);
            // A null or zero association type records nothing; only non-zero types go on to the
            // owner lookup.
            if (associationType == null || associationType == 0) {
                return;
            }
            Object owner = dispatcher.managedInstanceOf(stateManager);
            // A missing owner, or an owner with no stored snapshot, also records nothing.
            if (owner == null) {
                return;
            }
            ValueSnapshot snapshot = threadState.snapshotsByKey.get(owner);
            if (snapshot != null) {
                // The owner's snapshot is wrapped with the field mapping's toString as its name.
                recorder.pushSnapshot(threadState, new StatementRecorder.NamedMetric(
                                snapshot, fieldMapping.toString()));
            }
        }
    }

    public void enterRemovePhase(Class<?> enteredClass) {
        state().sessions.setActive(true);
    }

    public void recordRemoval(Class<?> enteredClass, Object integrator, Object row) {
        if (contextImpl.isActive()) {
            // With pre set to false, no row is passed as the first startSpan argument and true is
            // passed for the !pre argument.
            recordRowState(state().openJpaDispatcher(), row, false);
        }
    }

    public void endOperation(Class<?> enteredClass) {
        // On a normal end the pending work is completed; failOperation calls resetCurrent instead.
        recorder.completePending(state());
    }

    public void failOperation(Throwable throwable, Class<?> enteredClass) {
        recorder.resetCurrent();
    }

    public void trackLoaded(Object instance, Class<?> enteredClass) {
        StatementRecorder.ThreadState threadState = state();
        // Only a non-null current snapshot is stored, so a load outside any recording leaves the
        // map unchanged.
        ValueSnapshot snapshot = recorder.currentSnapshot(threadState);
        if (snapshot != null) {
            threadState.snapshotsByKey.put(instance, snapshot);
        }
    }

    // ---------------------------------------------------- internals

    /**
     * Records a row action against the managed instance of the row's primary key, or against the
     * row itself when it has no primary key.
     */
    private void recordRowState(OpenJpaDispatcher dispatcher, Object row, boolean pre) {
        // A row with a primary key is recorded against the managed instance of that key, and the
        // row without a key is recorded against itself.
        Object primaryKey = dispatcher.resolveRowMembers(row);
        if (primaryKey != null) {
            Object instance = dispatcher.managedInstanceOf(primaryKey);
            // If the key has no managed instance, or reading it failed and gave null, nothing is
            // recorded.
            if (instance != null) {
                recorder.startSpan(state(), pre ? row : null, instance, rowActionCode(dispatcher, row, false),
                                !pre, true);
            }
        } else {
            recorder.startSpan(state(), pre ? row : null, row, rowActionCode(dispatcher, row, true), !pre, true);
        }
    }

    /** Maps a row's action code to the operation code; {@code identity} is set when the row has no primary key. */
    private int rowActionCode(OpenJpaDispatcher dispatcher, Object row, boolean identity) {
        // The action starts at 0, the value that KIND_OTHER holds. A null action, or a read error
        // that is reported, leaves it at 0 and so takes the default case.
        int action = KIND_OTHER;
        try {
            Integer value = dispatcher.actionOf(row);
            action = value == null ? KIND_OTHER : value.intValue();
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        // Action 1 maps to 6 for a keyed row and 9 for a row without a key; action 2 maps to 5 or
        // 8; any other action maps to 7 or 9. identity is false on the keyed path and true on the
        // keyless path.
        switch (action) {
        case 1:
            return identity ? 9 : 6;
        case 2:
            return identity ? 8 : 5;
        default:
            return identity ? 9 : 7;
        }
    }

    private int statementKind(StatementRecorder.ThreadState threadState, Object query) {
        int kind = KIND_OTHER;
        try {
            // Only a String language is classified. Exactly "openjpa.SQL" gives KIND_SQL, any
            // language containing the lowercase substring "criteria" gives KIND_CRITERIA, and
            // everything else, including a read error, stays KIND_OTHER.
            Object language = threadState.openJpaDispatcher().languageOf(query);
            if (language instanceof String) {
                String lang = (String) language;
                if (lang.equals("openjpa.SQL")) {
                    kind = KIND_SQL;
                } else if (lang.contains("criteria")) {
                    kind = KIND_CRITERIA;
                }
            }
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return kind;
    }

    @Override
    public InterceptionMethod[] primaryMethods() {
        // Both QueryImpl execute variants target the same execute hook name.
        return new InterceptionMethod[] {
                new InterceptionDefinition("org/apache/openjpa/persistence/QueryImpl", "execute", "()Ljava/lang/Object;", 256).setTargetMethodName("execute"),
                new InterceptionDefinition("org.apache.openjpa.persistence.QueryImpl", "executeUpdate", "()I", 256).setTargetMethodName("execute"),
                new InterceptionDefinition("org/apache/openjpa/kernel/BrokerImpl", "flush", "(I)V", 16384).setTargetMethodName("flush"),
        };
    }

    @Override
    public InterceptionMethod[] secondaryMethods() {
        // Several targets share one hook name: the three FieldMapping methods all target
        // fieldMapping, both row producers target rowOrigin, and every find and findAll overload,
        // including the javax and jakarta LockModeType forms, targets find.
        return new InterceptionMethod[] {
                new InterceptionDefinition("org/apache/openjpa/kernel/StateManagerImpl", "initialize", "(Lorg/apache/openjpa/enhance/PersistenceCapable;Lorg/apache/openjpa/kernel/PCState;)V", 6144).setTargetMethodName("initialize").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition("org/apache/openjpa/jdbc/kernel/PreparedStatementManagerImpl", "executeUpdate", "(Ljava/sql/PreparedStatement;Ljava/lang/String;Lorg/apache/openjpa/jdbc/sql/RowImpl;)I", 256).setTargetMethodName("executeUpdate").setEnterParameterIndices(new int[] {2}),
                new InterceptionDefinition("org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", "addBatch", "(Ljava/sql/PreparedStatement;Lorg/apache/openjpa/jdbc/sql/RowImpl;I)V", 6144).setTargetMethodName("addBatch").setEnterParameterIndices(new int[] {0, 1}),
                new InterceptionDefinition("org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", "executeBatch", "(Ljava/sql/PreparedStatement;)[I", 16640).setTargetMethodName("executeBatch").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition("org/apache/openjpa/jdbc/meta/FieldMapping", "insert", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V", 16384).setTargetMethodName("fieldMapping").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition("org/apache/openjpa/jdbc/meta/FieldMapping", "update", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V", 16384).setTargetMethodName("fieldMapping").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition("org/apache/openjpa/jdbc/meta/FieldMapping", "delete", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V", 16384).setTargetMethodName("fieldMapping").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition("org/apache/openjpa/jdbc/sql/RowImpl", "clone", "()Ljava/lang/Object;", 5120).setTargetMethodName("rowOrigin"),
                new InterceptionDefinition("org/apache/openjpa/jdbc/sql/RowManagerImpl", "getAllRows", "(Lorg/apache/openjpa/jdbc/schema/Table;I)Lorg/apache/openjpa/jdbc/sql/Row;", 5120).setTargetMethodName("rowOrigin"),
                new InterceptionDefinition("org/apache/openjpa/util/ProxyCollections", "afterAdd", "(Lorg/apache/openjpa/util/ProxyCollection;Ljava/lang/Object;Z)Z", 6144).setTargetMethodName("afterAdd").setEnterParameterIndices(new int[] {1}),
                new InterceptionDefinition("org/apache/openjpa/util/ProxyMaps", "afterPut", "(Lorg/apache/openjpa/util/ProxyMap;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;", 6144).setTargetMethodName("afterPut").setEnterParameterIndices(new int[] {1, 2}),
                new InterceptionDefinition("org/apache/openjpa/kernel/SingleFieldManager", "preFlushPC", "(Lorg/apache/openjpa/meta/ValueMetaData;Ljava/lang/Object;ZLorg/apache/openjpa/kernel/OpCallbacks;)V", 16384).setTargetMethodName("preFlush").setEnterParameterIndices(new int[] {1}),
                new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "find", "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;", 256).setTargetMethodName("find").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "find", "(Ljava/lang/Class;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;", 256).setTargetMethodName("find").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "find", "(Ljava/lang/Class;Ljava/lang/Object;Ljakarta/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;", 256).setTargetMethodName("find").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "findAll", "(Ljava/lang/Class;[Ljava/lang/Object;)[Ljava/lang/Object;", 256).setTargetMethodName("find").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "findAll", "(Ljava/lang/Class;Ljava/util/Collection;)Ljava/util/Collection;", 256).setTargetMethodName("find").setEnterParameterIndices(new int[] {0}),
        };
    }

    // -------------------------------------------------------------------

    public static class OpenJpaDispatcher extends ReflectiveLookup.CachedLookup {
        /**
         * create returns this accessor, so overriding this method changes the reflector type that
         * the dispatcher hands out.
         */
        protected OpenJpaReflector newAccessor() {
            return new OpenJpaReflector();
        }

        /**
         * Each read first asks get for the accessor with false and reads with inTry false. On an
         * IllegalArgumentException it repeats the same read on the accessor get returns for true,
         * with inTry true.
         */
        private Integer associationTypeOf(Object fieldMeta) {
            try {
                return ((OpenJpaReflector) get(fieldMeta, false)).readAssociationType(false, fieldMeta);
            } catch (IllegalArgumentException t) {
                return ((OpenJpaReflector) get(fieldMeta, true)).readAssociationType(true, fieldMeta);
            }
        }

        private Object managedInstanceOf(Object stateManager) {
            try {
                return ((OpenJpaReflector) get(stateManager, false)).readManagedInstance(false, stateManager);
            } catch (IllegalArgumentException t) {
                return ((OpenJpaReflector) get(stateManager, true)).readManagedInstance(true, stateManager);
            }
        }

        private Object languageOf(Object query) {
            try {
                return ((OpenJpaReflector) get(query, false)).readLanguage(false, query);
            } catch (IllegalArgumentException t) {
                return ((OpenJpaReflector) get(query, true)).readLanguage(true, query);
            }
        }

        /**
         * Same retry pattern; the value is the row's primary key, which recordRowState uses to
         * decide between a keyed and a keyless row.
         */
        public Object resolveRowMembers(Object row) {
            try {
                return ((OpenJpaReflector) get(row, false)).readPrimaryKey(false, row);
            } catch (IllegalArgumentException t) {
                return ((OpenJpaReflector) get(row, true)).readPrimaryKey(true, row);
            }
        }

        public Integer actionOf(Object row) {
            try {
                return ((OpenJpaReflector) get(row, false)).readAction(false, row);
            } catch (IllegalArgumentException t) {
                return ((OpenJpaReflector) get(row, true)).readAction(true, row);
            }
        }

        /**
         * Delegates to newAccessor.
         */
        @Override
        protected Object create() {
            return newAccessor();
        }
    }

    static class OpenJpaReflector extends ReflectiveLookup {
        private Method languageGetter = unsetMethod;
        private Method managedInstanceGetter = unsetMethod;
        private Method actionGetter = unsetMethod;
        private Method primaryKeyGetter = unsetMethod;
        private Method associationTypeGetter = unsetMethod;

        Object readLanguage(boolean inTry, Object query) {
            // The getter is looked up on the QueryImpl type found for this query object on first
            // use, and the stored handle is reused after that.
            if (languageGetter == unsetMethod) {
                ClassMatcher queryClass = ReflectionUtil.findClass(query, "org.apache.openjpa.persistence.QueryImpl");
                languageGetter = ReflectionUtil.getMethodOf(queryClass, "getLanguage", NO_CLASSES).method;
            }
            return invokeMethod(inTry, languageGetter, query);
        }

        Object readManagedInstance(boolean inTry, Object stateManager) {
            if (managedInstanceGetter == unsetMethod) {
                ClassMatcher stateManagerClass = ReflectionUtil.findClass(stateManager, "org.apache.openjpa.kernel.OpenJPAStateManager");
                managedInstanceGetter = ReflectionUtil.getMethodOf(stateManagerClass, "getManagedInstance", NO_CLASSES).method;
            }
            // Unlike the other reads, an invocation failure here is reported and turned into null,
            // which callers treat as no managed instance.
            try {
                return invokeMethod(inTry, managedInstanceGetter, stateManager);
            } catch (Throwable t) {
                ErrorReporter.handleError(t);
                return null;
            }
        }

        /** Resolves the row's primary key and action code getters once, from the row class. */
        private void resolveRowMembers(Object row) {
            // The Row type is looked up at most once per call and shared when both getters still
            // need resolving.
            ClassMatcher rowClass = null;
            if (primaryKeyGetter == unsetMethod) {
                rowClass = ReflectionUtil.findClass(row, "org.apache.openjpa.jdbc.sql.Row");
                primaryKeyGetter = ReflectionUtil.getMethodOf(rowClass, "getPrimaryKey", NO_CLASSES).method;
            }
            if (actionGetter == unsetMethod) {
                if (rowClass == null) {
                    rowClass = ReflectionUtil.findClass(row, "org.apache.openjpa.jdbc.sql.Row");
                }
                actionGetter = ReflectionUtil.getMethodOf(rowClass, "getAction", NO_CLASSES).method;
            }
        }

        /**
         * Reads the association type from a field's {@code FieldMetaData}; the getter is resolved
         * once.
         */
        Integer readAssociationType(boolean inTry, Object fieldMetaData) {
            if (associationTypeGetter == unsetMethod) {
                ClassMatcher metaData = ReflectionUtil.findClass(fieldMetaData, "org.apache.openjpa.meta.FieldMetaData");
                associationTypeGetter = ReflectionUtil.getMethodOf(metaData, "getAssociationType", NO_CLASSES).method;
            }
            return (Integer) invokeMethod(inTry, associationTypeGetter, fieldMetaData);
        }

        public Integer readAction(boolean inTry, Object row) {
            // Both row getters are resolved before reading, even though only getAction is invoked
            // here.
            resolveRowMembers(row);
            return (Integer) invokeMethod(inTry, actionGetter, row);
        }

        public Object readPrimaryKey(boolean inTry, Object row) {
            // The primary key getter is resolved from the Row type in the same pass as getAction.
            resolveRowMembers(row);
            return invokeMethod(inTry, primaryKeyGetter, row);
        }
    }
}
