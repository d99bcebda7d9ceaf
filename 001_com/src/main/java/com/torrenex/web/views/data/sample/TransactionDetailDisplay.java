/*
 * A strip that stays hidden until setDetail gets non-null text. It then shows a prefix plus the
 * detail, and a "[show]" link that opens the same text in a DetailView. The prefix is the URL hint
 * of the TransactionKind for the owner's current transaction type. It is computed when setDetail
 * runs and again on each click.
 */
package com.torrenex.web.views.data.sample;

import com.torrenex.web.config.recording.transactions.TransactionKind;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;

/**
 * Shows the detail text of the selected transaction with a link that opens it in a dialog.
 */
public class TransactionDetailDisplay extends CssLayout {
    private MethodSamplingView owner;
    private Label detailLabel;
    private Button toggleButton;
    
    private String detailText;

    public TransactionDetailDisplay(MethodSamplingView owner) {
        this.owner = owner;
        setStyleName("detail-container");
        detailLabel = new Label();
        detailLabel.setStyleName("detail-inline");
        detailLabel.setWidthUndefined();
        addComponent(detailLabel);
        toggleButton = new Button("[show]");
        toggleButton.setStyleName("link");
        toggleButton.addStyleName("detail-inline");
        // The dialog prefix is built on each click, without the colon, from the owner's
        // transaction at that moment.
        toggleButton.addClickListener((Button.ClickListener&Serializable)e->new DetailView(buildPrefix(false),detailText).open());
        addComponent(toggleButton);
        setVisible(false);
    }

    public void setDetail(String detail) {
        this.detailText =detail;
        // A null detail hides the strip but leaves the old label text in place.
        if(detail!=null) {
            detailLabel.setValue(buildPrefix(true)+detail);
        }
        setVisible(detail!=null);
    }

    private String buildPrefix(boolean inline) {
        // Needs the owner to have a transaction selected, since its type is read directly.
        TransactionKind kind = TransactionKind.findByType(owner.getTransaction().getType());
        return formatPrefix(kind,inline);
    }

    /**
     * With hint "H", inline mode gives "H: " and dialog mode gives "H". A null kind or null hint
     * gives an empty prefix.
     */
    private String formatPrefix(TransactionKind kind, boolean inline) {
        if(kind!=null) {
            String text = kind.getUrlHint();
            if(text!=null) {
                return text+(inline ? ": " : "");
            }
        }
        return "";
    }
}
