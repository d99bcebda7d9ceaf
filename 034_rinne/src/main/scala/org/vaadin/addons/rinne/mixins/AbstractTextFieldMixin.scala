package org.vaadin.addons.rinne.mixins

import com.vaadin.ui.AbstractTextField

/**
 * Mixin for Vaadin text fields: mixable only into an AbstractTextField, such as TextField in VTextField.
 */
trait AbstractTextFieldMixin {
  self: AbstractTextField =>
}
