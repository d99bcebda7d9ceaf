/*
 * Builds and opens a modal window that shows an optional 64-pixel icon, an HTML message and a row
 * of buttons. If details are given, it also adds a hidden read-only text area and a Details button
 * that toggles it. The static factories call the private constructor, which stores every argument,
 * builds the layout through initWindow and opens the window at once. Clicking a labelled button
 * stores that button's index and closes the window. dismiss reports the stored index to the
 * listener, or the last button's index if no button was clicked.
 */
package com.torrenex.web.common.widgets;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.web.common.dialog.ModalWindow;
import com.torrenex.web.views.widgets.IconSet;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A modal message box with an optional icon, a message, optional details and
 * a row of buttons
 */
public class MessageBox extends ModalWindow {

    /**
     * Stays null when no icon resource is given, and then no icon is added to the layout.
     */
    private Image icon;
    private String title;
    private String message;
    private String details;
    /**
     * One button is made per label. A label's position in this array is the index reported to the
     * listener.
     */
    private String[] buttonLabels;
    private ButtonSelectionListener listener;
    private ArrayList<Button> buttons;
    /**
     * Null until a labelled button is clicked, and dismiss relies on that to choose its fallback
     * index.
     */
    private Integer clickedIndex;

    public static MessageBox createFormatted(final Resource icon, final String title, final String message, final String details, final ButtonSelectionListener listener, final String... buttonTexts) {
        // Only the message passes through NameFormatter. The title and the details are used
        // exactly as given.
        return createMessageBox(icon, title, NameFormatter.format(message), details, listener, buttonTexts);
    }

    public static MessageBox createMessageBox(final Resource icon, final String title, final String message, final String details, final ButtonSelectionListener listener, final String... buttonTexts) {
            // The returned box is already open, because the constructor opens it.
            return new MessageBox(icon, title, message, details, listener, buttonTexts);
    }

    private MessageBox(final Resource iconResource, final String captionStr, final String messageStr, final String detailsStr, final ButtonSelectionListener theListener, final String... buttonTexts) {
        // prefill the fields
        this.message = messageStr;
        this.details = detailsStr;
        this.buttonLabels = buttonTexts;
        if (iconResource != null) {
            icon = new Image(null, iconResource);
            icon.setWidth(64, Sizeable.Unit.PIXELS);
            icon.setHeight(64, Sizeable.Unit.PIXELS);
        }
        this.title = captionStr;
        this.listener = theListener;
        // initWindow reads the message, the details, the labels and the icon, so they must be set
        // before this call. The window is fully built before open shows it.
        initWindow();
        open();
    }

    /**
     * Creates the UI part
     */
    @Override
    public void initWindow() {
        super.initWindow();

        this.buttons = new ArrayList<>();

        // Each button stores its own index as data, which onButtonClicked reads back later.
        for (int i = 0; i < buttonLabels.length; i++) {
            buttons.add(createButton(buttonLabels[i], i));
        }

        final VerticalLayout topLayout = new VerticalLayout();
        topLayout.setSizeUndefined();

        setResizable(false);

        final HorizontalLayout topComponent = new HorizontalLayout();
        topComponent.addStyleName("large-spacing");
        topLayout.addComponent(topComponent);
        topLayout.setExpandRatio(topComponent, 1.0f);
        topComponent.setSizeFull();
        topComponent.setMargin(false);

        // optional icon
        if (icon != null) {
            topComponent.addComponent(icon);
            topComponent.setComponentAlignment(icon, Alignment.MIDDLE_CENTER);
        }

        // the text
        final Label content = new Label(message, ContentMode.HTML);
        content.setSizeFull();
        topComponent.addComponent(content);
        topComponent.setExpandRatio(content, 1.0f);
        topComponent.setComponentAlignment(content, Alignment.MIDDLE_CENTER);

        // the button layout
        final HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSizeUndefined();
        buttonsLayout.setMargin(false);
        topLayout.addComponent(buttonsLayout);
        topLayout.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_RIGHT);

        // Only the labelled buttons get the handler that records an index and closes the window.
        // The Details button is added later and only toggles the text area.
        for (final Component button : buttons) {
            buttonsLayout.addComponent(button);
            if (button instanceof Button) {
                ((Button) button).addClickListener((Button.ClickListener & Serializable) (event) -> {
                    onButtonClicked(event.getButton());
                });
            }
            buttonsLayout.setComponentAlignment(button, Alignment.MIDDLE_CENTER);
        }

        // With null details, neither the text area nor the Details button is created.
        if (details != null) {
            final TextArea detailsArea = createDetailsArea(details);
            topLayout.addComponent(detailsArea);
            topLayout.setExpandRatio(detailsArea, 1.0f);

            final Button detailsButton = new Button("Details");
            buttonsLayout.addComponent(detailsButton);
            buttonsLayout.setComponentAlignment(detailsButton, Alignment.MIDDLE_CENTER);
            detailsButton.addClickListener((Button.ClickListener & Serializable) (event) -> {
                boolean visible = !detailsArea.isVisible();
                detailsArea.setVisible(visible);
                updateDetailsIcon(detailsButton, visible);
            });

            // Starts with the down caret, to match the details area, which is hidden at first.
            updateDetailsIcon(detailsButton, false);
        }

        setContent(topLayout);
    }

    private void updateDetailsIcon(final Button detailsButton, boolean up) {
        detailsButton.setIcon(up ? IconSet.caretUp : IconSet.caretDown);
    }

    private TextArea createDetailsArea(final String detail) {
        final TextArea detailsTA = new TextArea();

        // invisible by default
        detailsTA.setVisible(false);

        detailsTA.setValue(detail);
        detailsTA.setReadOnly(true);
        // Puts the cursor at the start so the details are shown from the top.
        detailsTA.setCursorPosition(0);

        detailsTA.setWidth(100, Sizeable.Unit.PERCENTAGE);
        detailsTA.setHeight(20, Sizeable.Unit.EM);
        return detailsTA;
    }

    @Override
    protected String getTitle() {
            return title;
    }

    @Override
    protected void dismiss() {
        super.dismiss();
        // if we still can get a listener to inform, do so
        if (listener != null) {
            // For example, with the labels Yes, No and Cancel and no button clicked, the listener
            // receives 2. If there are no buttons at all, the fallback index is -1.
            listener.buttonClicked(clickedIndex != null ? clickedIndex : buttons.size() - 1);
        }
    }

    private Button createButton(final String caption, final int index) {
        final Button btn = new Button();
        btn.setData(index);
        btn.setCaption(caption);
        return btn;
    }

    private void onButtonClicked(final Button button) {
        // Reads the index that createButton stored with setData.
        clickedIndex = (Integer) button.getData();
        close();
    }
    
    /**
     * Receives the index of the chosen button, counted in the order of the labels given to the
     * factory.
     */
    public interface ButtonSelectionListener {
        void buttonClicked(int selectedIndex);
    }
}
