package com.torrenex.web.views.data.transactions;

import com.torrenex.agent.probe.Payload;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.common.transactiontree.PolicyEventTypeSelector;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeProvider;
import com.torrenex.web.views.data.common.treeitems.ShowTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * View of a {@link TransactionTree}.
 */
public class TransactionTreeView extends TransactionTreeProvider<TransactionTreeData> {

    private PolicyEventTypeSelector.PolicyViewOptionSource mode;

    /**
     * Constructs new default instance operating in {@link PolicyViewMode#MERGE} mode.
     */
    public TransactionTreeView() {
        this(new PolicyEventTypeSelector.PolicyViewOptions(PolicyViewMode.MERGE));
    }

    /**
     * Constructs new instance taking the policy view options from the given source.
     */
    public TransactionTreeView(PolicyEventTypeSelector.PolicyViewOptionSource mode) {
        this.mode = mode;
    }

    /**
     * @return source of the policy view options
     */
    public PolicyEventTypeSelector.PolicyViewOptionSource getMode() {
        return mode;
    }

    @Override
    public String getName() {
        return "transactions_tree";
    }

    @Override
    public String getLabel() {
        return "Transaction";
    }

    @Override
    protected void buildItems(FilterCriteria root, TransactionTreeData data) {
        addChildren(data.getTransactionTree(), root);
    }

    @Override
    public void onItemCreated(TransactionTree node, TransactionTreeItem item) {
        if (node.getPayloadCount() > 0) {
            addPayloads(node, item);
        }
    }

    private void addPayloads(TransactionTree node, TransactionTreeItem item) {
        // Payloads are grouped per probe type so each recording gets its own heading node.
        Map<Integer, List<Payload>> payloads = Payload.groupByType(node.getPayloads());
        for (Map.Entry<Integer, List<Payload>> entry : payloads.entrySet()) {
            ProbeType recording = ProbeType.forProbeType(entry.getKey());
            // Probe types that map to no known recording are dropped silently, together with their
            // payloads.
            if (recording != null) {
                RecordingItem recordingItem = new RecordingItem(recording);
                item.addChild(recordingItem);
                List<Payload> list = entry.getValue();
                addPayloadItems(recordingItem, list);
            }
        }
    }

    private void addPayloadItems(RecordingItem root, List<Payload> payloads) {
        // The server description is only appended when the payloads come from more than one
        // server, so single-server lists stay short.
        boolean varyingDescriptions = hasVaryingDescriptions(payloads);
        for (Payload payload : payloads) {
            String description = payload.getDescription();
            if (varyingDescriptions) {
                // For example, "GET /a" becomes "GET /a [srv2]" when another payload in the same
                // list names a different server.
                description += " [" + payload.getServer() + "]";
            }
            long time = payload.getTime();
            long count = payload.getCount();
            root.addChild(new ShowTreeItem(description, time, count));
        }

    }

    /**
     * A null server description counts as one distinct value, so null plus one named server counts
     * as varying.
     */
    private boolean hasVaryingDescriptions(List<Payload> payloads) {
        Set<String> serverDescriptions = new HashSet<>();
        for (Payload p : payloads) {
            String serverDescription = p.getServer();
            serverDescriptions.add(serverDescription);
        }
        // An empty list or a single server gives false.
        return serverDescriptions.size() > 1;
    }

}
