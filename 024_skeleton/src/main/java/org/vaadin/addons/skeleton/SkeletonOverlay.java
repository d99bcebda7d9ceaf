package org.vaadin.addons.skeleton;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;

import java.util.Locale;

/**
 * Thin server component: an element appended inside a container that the client-side
 * module renders as the skeleton, configured through its attributes.
 */
@Tag("skeleton-overlay")
@JsModule("./skeleton-overlay/skeleton-overlay.js")
public final class SkeletonOverlay extends Component {

    SkeletonOverlay(SkeletonOptions options) {
        // Locale.ROOT keeps values like LEAVES -> "leaves" and SHIMMER -> "shimmer" independent of
        // the server's default locale.
        getElement().setAttribute("depth", options.getDepth().name().toLowerCase(Locale.ROOT));
        getElement().setAttribute("animation", options.getAnimation().name().toLowerCase(Locale.ROOT));
        getElement().setAttribute("text-lines", Boolean.toString(options.isTextLines()));
    }
}
