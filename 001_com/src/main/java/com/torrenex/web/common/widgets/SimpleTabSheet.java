/*
 * Component tab sheet fixed to the plain Component type.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.ui.Component;

public class SimpleTabSheet extends ComponentTabSheet<Component> {}
