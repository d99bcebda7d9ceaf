package org.vaadin.addons.datefieldquickbuttons.client;

import com.vaadin.server.ClientMethodInvocation;
import com.vaadin.server.ServerRpcManager;
import com.vaadin.server.ServerRpcMethodInvocation;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.shared.MouseEventDetails.MouseButton;
import com.vaadin.ui.AbstractComponent;

/**
 * Example: a client call of QuickButtonsServerRpc reaches the handler a component registered, and
 * a server call of MyComponentClientRpc is queued for the client.
 */
public class QuickButtonsRpcExample {

    @SuppressWarnings("serial")
    static class QuickButtons extends AbstractComponent {
        QuickButtons() {
            registerRpc((QuickButtonsServerRpc) details -> {
                MouseEventDetails mouse = MouseEventDetails.deSerialize(details);
                System.out.println("clicked: " + details + " = " + mouse.getButtonName() + " button at "
                        + mouse.getClientX() + "," + mouse.getClientY());
            }, QuickButtonsServerRpc.class);
        }

        void alert(String message) {
            getRpcProxy(MyComponentClientRpc.class).alert(message);
        }
    }

    public static void main(String[] args) throws Exception {
        QuickButtons buttons = new QuickButtons();
        ServerRpcMethodInvocation click = new ServerRpcMethodInvocation("1", QuickButtonsServerRpc.class, "clicked", 1);
        MouseEventDetails mouse = new MouseEventDetails();
        mouse.setButton(MouseButton.LEFT);
        mouse.setClientX(10);
        mouse.setClientY(20);
        click.setParameters(new Object[] { mouse.serialize() });
        ServerRpcManager.applyInvocation(buttons, click);

        buttons.alert("Date set to today");
        for (ClientMethodInvocation call : buttons.retrievePendingRpcCalls()) {
            System.out.println("to client: " + call.getInterfaceName() + "." + call.getMethodName() + " "
                    + call.getParameters()[0]);
        }
    }
}
