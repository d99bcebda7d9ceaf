/*
 * Guice module that wires the service interfaces used by the heap feature to their concrete
 * classes, so that injection points such as the fields of HeapSnapshotService receive these
 * implementations. Both VmService and ConnectionPool.SessionHandler resolve to AgentContext, and
 * HeapReader resolves to SnapshotStore, the same class the snapshot service injects directly.
 */
package com.torrenex.heap.service;

import com.google.inject.AbstractModule;
import com.torrenex.analysis.heap.HeapReader;
import com.torrenex.b.inbox.InboxStore;
import com.torrenex.connection.ConnectionPool;
import com.torrenex.core.service.SampleService;
import com.torrenex.core.service.SnapshotService;
import com.torrenex.core.service.TelemetryService;
import com.torrenex.core.service.TransactionGraphService;
import com.torrenex.core.service.TransactionQueryService;
import com.torrenex.core.service.VmService;
import com.torrenex.sampling.SampleStore;
import com.torrenex.transaction.cursor.TransactionCursorProvider;
import com.torrenex.transaction.cursor.TransactionDataProvider;
import com.torrenex.server.telemetry.SampleRate;

public class HeapModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(SnapshotService.class).to(HeapSnapshotService.class);
        bind(SampleService.class).to(SampleStore.class);
        bind(TelemetryService.class).to(SampleRate.class);
        bind(TransactionGraphService.class).to(TransactionDataProvider.class);
        bind(TransactionQueryService.class).to(TransactionCursorProvider.class);
        bind(VmService.class).to(AgentContext.class);
        bind(ConnectionPool.SessionHandler.class).to(AgentContext.class);
        bind(InboxStore.class).to(InboxStoreImpl.class);
        bind(HeapReader.class).to(SnapshotStore.class);
    }
}
