package org.vaadin.addons.matthew.fliplayout;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.internal.nodefeature.ElementPropertyMap;

/** A card flipped from the server and then by a click in the browser. */
public class FlipLayoutExample {

    @Tag("div")
    static class Div extends Component implements HasText {
        Div(String text) {
            setText(text);
        }
    }

    /** Applies the "flipped" value the browser sends with its flipped-changed event. */
    static void flippedInBrowser(FlipLayout layout, boolean flipped) throws Exception {
        layout.getElement().getNode().getFeature(ElementPropertyMap.class)
                .deferredUpdateFromClient("flipped", flipped).run();
    }

    public static void main(String[] args) throws Exception {
        FlipLayout card = new FlipLayout(new Div("Question"), new Div("Answer"));
        card.setDirection(FlipLayout.Direction.UP);
        card.addThemeVariants(FlipLayoutVariant.FAST);
        card.addFlipListener(e -> System.out.println("flipped " + e.isFlipped() + " (user " + e.isUserOriginated() + ")"));

        card.flip();
        flippedInBrowser(card, false);
        System.out.println("front '" + ((HasText) card.getFrontComponent()).getText() + "', back '"
                + ((HasText) card.getBackComponent()).getText() + "', direction " + card.getDirection() + ", theme "
                + card.getElement().getAttribute("theme"));
    }
}
