package org.vaadin.addons.selection_range_extension.client;

import com.vaadin.server.JsonCodec;
import com.vaadin.server.ServerRpcManager;
import com.vaadin.server.ServerRpcMethodInvocation;
import com.vaadin.ui.AbstractComponent;

import elemental.json.JsonObject;

/**
 * Example: client calls of SelectionRangeExtensionServerRpc reach the handler a component
 * registered, which keeps the range in its SelectionRangeExtensionState, shown as JSON.
 */
public class SelectionRangeExample {

    @SuppressWarnings("serial")
    static class SelectionRange extends AbstractComponent {
        SelectionRange() {
            registerRpc(new SelectionRangeExtensionServerRpc() {
                public void selectionChanged(int start, int end) {
                    System.out.println("selectionChanged " + start + ".." + end);
                    getState().start = start;
                    getState().end = end;
                }

                public void selectionUpdated(int start, int end) {
                    System.out.println("selectionUpdated " + start + ".." + end);
                    getState().end = end;
                }
            }, SelectionRangeExtensionServerRpc.class);
        }

        @Override
        protected SelectionRangeExtensionState getState() {
            return (SelectionRangeExtensionState) super.getState();
        }
    }

    public static void main(String[] args) throws Exception {
        SelectionRange range = new SelectionRange();
        call(range, "selectionChanged", 2, 5);
        call(range, "selectionUpdated", 2, 7);
        JsonObject json = (JsonObject) JsonCodec.encode(range.getState(), null,
                SelectionRangeExtensionState.class, null).getEncodedValue();
        for (String key : new String[] { "listenEmptySelection", "start", "end" }) {
            System.out.println("state " + key + ": " + json.get(key).toJson());
        }
    }

    private static void call(SelectionRange range, String method, int start, int end) throws Exception {
        ServerRpcMethodInvocation call = new ServerRpcMethodInvocation("1", SelectionRangeExtensionServerRpc.class,
                method, 2);
        call.setParameters(new Object[] { start, end });
        ServerRpcManager.applyInvocation(range, call);
    }
}
