package com.torrenex.web.common.widgets;

import com.torrenex.vaadin.CustomTabSheet;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.DataListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.util.Iterator;

/**
 * A {@link CustomTabSheet} that will force addition of {@link DataListener}'s
 * and will trap selections in order to remove the previously selected and add
 * the newly selected {@link DataListener} at the application.
 */
@SuppressWarnings("serial")
public class AppTabSheet extends CustomTabSheet {

    @Override
    public TabSheet.Tab addTab(Component c, int position) {
        // Every tab must be a DataListener, because selection casts tabs to it.
        if (!(c instanceof DataListener)) throw new IllegalStateException();
        return super.addTab(c, position);
    }

    @Override
    public void setSelectedTab(final Component selected, final boolean programatic) {
        final Component oldSelection = getSelectedTab();
        // Reselecting the current tab, or a component that is not a tab, leaves the listeners
        // unchanged.
        final boolean removeAndAdd = selected != null && containsComponent(selected) && !selected.equals(oldSelection);
        if (removeAndAdd) {
            // remove the previous listener
            TorrenexApplication.getInstance().removeDataListener((DataListener) oldSelection);
        }
        // The old listener is removed before the switch and the new one is added after it, so both
        // are never registered at once.
        super.setSelectedTab(selected, programatic);
        if (removeAndAdd) {
            // register the new one
            TorrenexApplication.getInstance().addDataListener((DataListener) selected);
        }
    }

    private boolean containsComponent(final Component c) {
        for (@SuppressWarnings("rawtypes")
        Iterator i = iterator(); i.hasNext();) {
            // Identity comparison is used on purpose, rather than equals.
            if ((Component) i.next() == c) return true;
        }
        return false;
    }

}
