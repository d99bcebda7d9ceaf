package org.vaadin.addons.antlerflow.breadcrumb;

import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.Text;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.internal.nodefeature.ElementListenerMap;

import elemental.json.Json;

/** A breadcrumb trail with collapse settings, a prefix and a click coming from the browser. */
public class BreadcrumbExample {

    /** Plain stand-in for an icon component. */
    @Tag("span")
    static class Icon extends com.vaadin.flow.component.Component {
        Icon(String name) {
            getElement().setAttribute("class", "icon-" + name);
        }
    }

    /** Fires the element's DOM event as the browser would send it. */
    static void clickFromBrowser(Breadcrumb item) {
        Element element = item.getElement();
        element.getNode().getFeature(ElementListenerMap.class)
                .fireEvent(new DomEvent(element, "breadcrumb-click", Json.createObject()));
    }

    public static void main(String[] args) {
        Breadcrumb edit = new Breadcrumb("Edit");
        Breadcrumbs trail = new Breadcrumbs(
                Breadcrumb.link("Home", new Icon("home"), "/"),
                Breadcrumb.link("Docs", "/docs"),
                Breadcrumb.current("Getting started"),
                edit).withSeparator(">").withHeadVisibleCount(2);
        trail.add(new Text("not an item"));
        trail.getItems().forEach(item -> System.out.println(item.getType() + " '" + item.getLabel() + "' href='"
                + item.getHref() + "' current=" + item.isCurrent()));
        System.out.println("separator " + trail.getSeparator() + ", head " + trail.getHeadVisibleCount() + ", tail "
                + trail.getTailVisibleCount() + ", min " + trail.getMinVisibleItems() + ", auto " + trail.isAutoCollapse());
        try {
            trail.setTailVisibleCount(-1);
        } catch (IllegalArgumentException e) {
            System.out.println("refused: " + e.getMessage());
        }

        edit.withPrefix(new Icon("pen")).withPrefix(new Icon("pencil"));
        System.out.println("Edit children: " + edit.getElement().getChildCount() + ", prefix "
                + edit.getPrefixComponent().getElement().getAttribute("class"));

        edit.addClickListener(e -> System.out.println("clicked '" + e.getSource().getLabel() + "' from client "
                + e.isFromClient()));
        clickFromBrowser(edit);
    }
}
