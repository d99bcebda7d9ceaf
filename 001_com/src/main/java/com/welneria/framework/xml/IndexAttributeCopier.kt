package com.welneria.framework.xml

import org.jdom2.Element

class IndexAttributeCopier (private val element: Element) {
  fun apply(element2: Element){
    val index = requireNotNull(element.getAttributeValue("index"))
    element2.setAttribute("index", index)
  }
}
