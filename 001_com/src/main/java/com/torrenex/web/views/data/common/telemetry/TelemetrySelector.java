/*
 * Dropdown of telemetry nodes captioned with one "--" per depth level, which keeps a selection
 * across refills by matching node descriptions. clearItems saves the current value's description,
 * and addNode selects a newly added node with that description. selectNode selects an existing
 * match or records the description so a later addNode can select it.
 */
package com.torrenex.web.views.data.common.telemetry;

import com.welneria.framework.events.StringUtil;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.web.common.widgets.CaptionedSelect;

import java.util.Map;
import java.util.WeakHashMap;

public class TelemetrySelector extends CaptionedSelect<TelemetryNode> {

    public static final String TELEMETRY_SELECT_ID = "telemetrySelect";

    /**
     * Depth per added node; weak keys let entries go once nodes are otherwise unreachable.
     */
    private Map<TelemetryNode, Integer> nodeIndexes = new WeakHashMap<>();

    private String lastDescription;

    public TelemetrySelector() {
        setId(TELEMETRY_SELECT_ID);
    }

    public void selectNode(TelemetryNode node) {
        if (node == null) {
            return;
        }

        // Matches by description rather than identity, so a node from another tree can select its
        // counterpart here.
        for (TelemetryNode itemNode : getListDataProvider().getItems()) {
            if (itemNode.getDescription().equals(node.getDescription())) {
                setValue(itemNode);
                return;
            }
        }

        // No match yet: remembered so addNode selects the node once it is added.
        lastDescription = node.getDescription();
    }

    public void addNode(TelemetryNode node, int index) {
        nodeIndexes.put(node, index);
        addItem(node);
        if (node.getDescription().equals(lastDescription)) {
            setValue(node);
        }
    }

    protected String getNodeCaption(TelemetryNode node) {
        Integer index = nodeIndexes.get(node);
        // Example: a node at depth 2 is captioned "----" followed by its description.
        return StringUtil.repeat("--", index) + node.getDescription();
    }

    @Override
    public void clearItems() {
        // The description is captured before clearing, while the value is still available.
        TelemetryNode value = getValue();
        if (value != null) {
            lastDescription = value.getDescription();
        }
        super.clearItems();
    }

    @Override
    protected String getItemCaption(TelemetryNode itemId) {
        return getNodeCaption(itemId);
    }
}
