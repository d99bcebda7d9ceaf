package org.vaadin.addons.datetimerangepicker.client;

import java.util.Date;

import com.vaadin.server.ServerRpcManager;
import com.vaadin.server.ServerRpcMethodInvocation;
import com.vaadin.ui.AbstractComponent;

/** Example: a client call of DateTimeRangeFieldServerRpc reaches the handler a component registered. */
public class DateTimeRangeRpcExample {

    @SuppressWarnings("serial")
    static class DateTimeRangeField extends AbstractComponent {
        DateTimeRangeField() {
            registerRpc((DateTimeRangeFieldServerRpc) (start, end) -> System.out.println(
                    "range " + start.toInstant() + " .. " + end.toInstant()), DateTimeRangeFieldServerRpc.class);
        }
    }

    public static void main(String[] args) throws Exception {
        ServerRpcMethodInvocation change = new ServerRpcMethodInvocation("1", DateTimeRangeFieldServerRpc.class,
                "valueChanged", 2);
        change.setParameters(new Object[] { new Date(0), new Date(86_400_000L) });
        ServerRpcManager.applyInvocation(new DateTimeRangeField(), change);
    }
}
