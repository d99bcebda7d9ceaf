// Stand-in for the PopupButton add-on for Vaadin 8 (not served by any registry): a button that
// shows its content component in a popup when clicked. Server side only, built on the core
// PopupView, so the content's parent is this button while the popup is open.
package org.vaadin.hene.popupbutton;

import com.vaadin.server.FontIcon;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.PopupView;
import com.vaadin.util.ReflectTools;

import java.lang.reflect.Method;

import org.jsoup.nodes.Entities;

public class PopupButton extends PopupView {

    private String buttonCaption;
    private Resource buttonIcon;
    private Component content;

    public PopupButton(String caption) {
        buttonCaption = caption;
        setHideOnMouseOut(false);
        setContent(new ButtonContent());
    }

    public void setContent(Component content) {
        this.content = content;
        markAsDirty();
    }

    /** The caption is the clickable button text, not drawn by the surrounding layout. */
    @Override
    public void setCaption(String caption) {
        buttonCaption = caption;
        markAsDirty();
    }

    @Override
    public String getCaption() {
        return buttonCaption;
    }

    /** The icon is drawn inside the clickable button text, not by the surrounding layout. */
    @Override
    public void setIcon(Resource icon) {
        buttonIcon = icon;
        markAsDirty();
    }

    @Override
    public Resource getIcon() {
        return buttonIcon;
    }

    private class ButtonContent implements Content {
        @Override
        public String getMinimizedValueAsHTML() {
            String html = buttonIcon instanceof FontIcon ? ((FontIcon) buttonIcon).getHtml() : "";
            if (buttonCaption != null) {
                html += " " + Entities.escape(buttonCaption);
            }
            return html.isEmpty() ? "&#9662;" : html;
        }

        @Override
        public Component getPopupComponent() {
            return content;
        }
    }

    public interface PopupVisibilityListener extends PopupView.PopupVisibilityListener {
        Method popupVisibilityMethod = ReflectTools.findMethod(PopupView.PopupVisibilityListener.class,
                "popupVisibilityChange", PopupVisibilityEvent.class);
    }
}
