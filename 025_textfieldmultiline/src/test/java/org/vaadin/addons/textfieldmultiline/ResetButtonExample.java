package org.vaadin.addons.textfieldmultiline;

import java.util.ArrayList;
import java.util.List;

import org.vaadin.addons.textfieldmultiline.client.ResetButtonClickRpc;

import com.vaadin.server.ServerRpcManager;
import com.vaadin.server.ServerRpcMethodInvocation;
import com.vaadin.ui.AbstractComponent;

/** Example: a client call of ResetButtonClickRpc reaches the ResetButtonClickListeners of a component. */
public class ResetButtonExample {

    @SuppressWarnings("serial")
    static class TextFieldWithReset extends AbstractComponent {
        private final List<ResetButtonClickListener> listeners = new ArrayList<>();

        TextFieldWithReset() {
            registerRpc((ResetButtonClickRpc) () -> listeners.forEach(ResetButtonClickListener::resetButtonClicked),
                    ResetButtonClickRpc.class);
        }

        void addResetButtonClickListener(ResetButtonClickListener listener) {
            listeners.add(listener);
        }
    }

    public static void main(String[] args) throws Exception {
        TextFieldWithReset field = new TextFieldWithReset();
        field.addResetButtonClickListener(() -> System.out.println("reset button clicked"));
        ServerRpcManager.applyInvocation(field,
                new ServerRpcMethodInvocation("1", ResetButtonClickRpc.class, "resetButtonClick", 0));
    }
}
