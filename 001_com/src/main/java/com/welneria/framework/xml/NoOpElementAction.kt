/*
 * Supplies an element action that leaves its argument unchanged.
 */
package com.welneria.framework.xml

import org.jdom2.Element

class NoOpElementAction {
  companion object {
    fun apply(element: Element) { }
  }
}
