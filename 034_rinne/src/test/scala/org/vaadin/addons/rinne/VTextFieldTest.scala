package org.vaadin.addons.rinne

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class VTextFieldTest {
  @Test
  def keepsValueAndNotifiesListeners(): Unit = {
    val field = new VTextField
    var seen = ""
    field.addValueChangeListener(event => seen = event.getValue)
    field.setValue("hello")
    assertEquals("hello", field.getValue)
    assertEquals("hello", seen)
  }
}
