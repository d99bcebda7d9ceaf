/*
 * Attribute names for elements of the XML bean format, kept in one place so every use spells them
 * identically.
 */
package com.welneria.framework.xml

object XmlNames {
    const val classAttr = "class"
    const val methodAttr = "method"
    const val valueAttr = "value"
    const val propertyAttr = "property"
    const val nameAttr = "name"
    const val typeAttr = "type"
    const val idAttr = "id"
    const val idrefAttr = "idref"
    const val lengthAttr = "length"
    const val indexAttr = "index"
    const val elementTypeAttr = "elementType"
}
