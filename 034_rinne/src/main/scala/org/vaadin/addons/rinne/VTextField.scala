/*
 * Gives Vaadin's TextField the members of AbstractTextFieldMixin under one class.
 */
package org.vaadin.addons.rinne

import com.vaadin.ui.{TextField => FWTextField}
import org.vaadin.addons.rinne.mixins.AbstractTextFieldMixin

/**
 * Empty body: every member comes from these two parents.
 */
class VTextField extends FWTextField with AbstractTextFieldMixin {

}
