package org.vaadin.addons.vaadinintltelinput;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.di.DefaultInstantiator;
import com.vaadin.flow.di.Instantiator;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.i18n.DefaultI18NProvider;
import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.internal.nodefeature.ElementListenerMap;
import com.vaadin.flow.server.VaadinContext;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServletService;
import com.vaadin.flow.server.VaadinSession;

import elemental.json.Json;
import elemental.json.JsonObject;

import java.util.List;
import java.util.Locale;

/** A phone field checked by the browser: its iti-change events set value and error message. */
public class IntlTelInputExample {

    /** Held here because VaadinService.getCurrent() keeps only a weak reference. */
    private static VaadinService service;

    /** Stand-in for the running service: hands out Flow's default provider over the part's bundle. */
    static void serviceWithBundle() {
        service = new VaadinServletService(null, null) {
            @Override
            public VaadinContext getContext() {
                return null;
            }

            @Override
            public Instantiator getInstantiator() {
                return new DefaultInstantiator(this) {
                    @Override
                    public I18NProvider getI18NProvider() {
                        return new DefaultI18NProvider(List.of(Locale.ENGLISH),
                                IntlTelInputField.class.getClassLoader());
                    }
                };
            }
        };
        VaadinService.setCurrent(service);
    }

    /** The event the connector dispatches on the field's input after a change. */
    static void itiChange(IntlTelInputField field, String number, boolean valid, String errorCode) {
        Element input = field.getElement().getChildren()
                .filter(e -> "input".equals(e.getTag())).findFirst().orElseThrow();
        JsonObject data = Json.createObject();
        data.put("event.detail.number", number);
        data.put("event.detail.isValid", valid);
        data.put("event.detail.errorCode", errorCode == null ? Json.createNull() : Json.create(errorCode));
        data.put("event.detail.countryIso2", "ch");
        data.put("event.detail.dialCode", "41");
        input.getNode().getFeature(ElementListenerMap.class).fireEvent(new DomEvent(input, "iti-change", data));
    }

    public static void main(String[] args) {
        serviceWithBundle();
        IntlTelInputField field = new IntlTelInputField("Phone");
        field.setInitialCountry("ch");
        field.setOnlyCountries(List.of("ch", "de"));
        System.out.println("options " + field.buildOptions());

        itiChange(field, "+41441234567", true, null);
        System.out.println("value " + field.getValue() + ", country " + field.getSelectedCountryIso2()
                + " +" + field.getDialCode() + ", invalid " + field.isInvalid());
        itiChange(field, "+41441", false, "TOO_SHORT");
        System.out.println("value '" + field.getValue() + "', invalid " + field.isInvalid() + ": "
                + field.getErrorMessage());

        UI ui = new UI();
        ui.getInternals().setSession(new VaadinSession(null) {
            @Override
            public boolean hasLock() {
                return true;
            }
        });
        ui.add(field);
        ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
        ui.getInternals().dumpPendingJavaScriptInvocations().stream()
                .filter(p -> p.getInvocation().getExpression().contains("intlTelInputConnector"))
                .forEach(p -> System.out.println(p.getInvocation().getExpression() + " with "
                        + p.getInvocation().getParameters().get(1)));
    }
}
