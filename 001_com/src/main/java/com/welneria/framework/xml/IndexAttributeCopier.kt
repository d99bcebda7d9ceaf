/*
 * Copies the index attribute from one element onto another, and throws IllegalArgumentException if
 * the source lacks it.
 */
package com.welneria.framework.xml

import org.jdom2.Element

class IndexAttributeCopier (private val element: Element) {
  fun apply(target: Element){
    val index = requireNotNull(element.getAttributeValue("index"))
    target.setAttribute("index", index)
  }
}
