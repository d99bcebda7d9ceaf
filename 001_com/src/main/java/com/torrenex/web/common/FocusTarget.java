package com.torrenex.web.common;

import com.vaadin.ui.Component;

// Marks components that UiUtils.focusFirstEditable always treats as focus targets
public interface FocusTarget extends Component.Focusable {

}
