package com.welneria.framework.xml

import org.jdom2.Element

/**
 * Kind of a value element in the XMLEncoder form, and how it is written in the compact form
 * (a tag with a "type" attribute) and read back from it.
 */
enum class ValueKind(private val typeName: String?) {
    // <string>text</string>  <->  <tag type="string">text</tag>
    StringValue(PrimitiveTypes.stringType) {
        override fun encode(target: Element, entryNode: Element) {
            target.text = entryNode.text
        }

        override fun toValueElement(element: Element): Element = Element(PrimitiveTypes.stringType).setText(element.text)
    },

    // <object class="java.lang.Enum" method="valueOf"><class>E</class><string>NAME</string></object>  <->  <tag type="enum" class="E">NAME</tag>
    Enum("enum") {
        override fun encode(target: Element, entryNode: Element) {
            val children = entryNode.children
            target.setAttribute(XmlNames.classAttr, children[0].textTrim)
            target.text = children[1].text
        }

        override fun toValueElement(element: Element): Element =
            Element(PrimitiveTypes.objectType).also {
                it.setAttribute(XmlNames.classAttr, MethodNames.enumClassName)
                it.setAttribute(XmlNames.methodAttr, MethodNames.valueOfName)
                it.addContent(Element(PrimitiveTypes.classType).setText(element.getAttributeValue(XmlNames.classAttr)))
                it.addContent(Element(PrimitiveTypes.stringType).setText(element.text))
            }
    },

    // <null/>  <->  <tag type="null"/>
    NullValue(PrimitiveTypes.nullType) {
        override fun encode(target: Element, entryNode: Element) {}

        override fun toValueElement(element: Element): Element = Element(PrimitiveTypes.nullType)
    },

    // <int>3</int>  <->  <tag type="int">3</tag>; inside a typed array the type comes from its elementType
    PrimitiveValue(null) {
        override fun typeOf(entryNode: Element): String = entryNode.name

        override fun encode(target: Element, entryNode: Element) {
            target.text = entryNode.text
        }

        override fun toValueElement(element: Element): Element =
            Element(element.getAttributeValue(XmlNames.typeAttr) ?: element.parentElement.getAttributeValue(XmlNames.elementTypeAttr))
                .setText(element.text)
    },

    // <array class="C" length="n">items</array>  <->  <tag type="array" class="C" length="n" [elementType="t"]>items</tag>
    Array(PrimitiveTypes.arrayType) {
        override fun encode(target: Element, entryNode: Element) {
            val arrayClass = entryNode.getAttributeValue(XmlNames.classAttr)
            target.setAttribute(XmlNames.classAttr, arrayClass)
            target.setAttribute(XmlNames.lengthAttr, entryNode.getAttributeValue(XmlNames.lengthAttr))
            val elementType = ArrayType.fromJavaTypeName(arrayClass)?.elementTypeValue
                ?: arrayClass.takeIf { it in PrimitiveTypes.primitiveTypeNames }
            if (elementType != null) {
                target.setAttribute(XmlNames.elementTypeAttr, elementType)
            }
            target.addContent(entryNode.removeContent())
        }

        override fun toValueElement(element: Element): Element =
            ContentElement(PrimitiveTypes.arrayType, element.content).also {
                it.setAttribute(XmlNames.classAttr, element.getAttributeValue(XmlNames.classAttr))
                it.setAttribute(XmlNames.lengthAttr, element.getAttributeValue(XmlNames.lengthAttr))
            }
    },

    // any other element stays as it is inside the tag
    Object(null) {
        override fun encode(target: Element, entryNode: Element) {
            target.addContent(entryNode.clone())
        }

        override fun toValueElement(element: Element): Element = element.children.first()
    };

    protected open fun typeOf(entryNode: Element): String? = typeName

    protected abstract fun encode(target: Element, entryNode: Element)

    /**
     * Element in the XMLEncoder form for an element in the compact form.
     */
    abstract fun toValueElement(element: Element): Element

    /**
     * Compact element [tagName] for [entryNode]; [setType] writes the type attribute (left out where
     * the enclosing array's elementType gives it).
     */
    fun createEncodedElement(tagName: String, entryNode: Element, setType: Boolean, converter: XmlElementConverter,
                             action: (Element) -> Unit): Element {
        if (this == Enum) {
            converter.registerElement(entryNode)
        }
        val encoded = Element(tagName)
        action(encoded)
        val type = typeOf(entryNode)
        if (setType && type != null) {
            encoded.setAttribute(XmlNames.typeAttr, type)
        }
        encode(encoded, entryNode)
        return encoded
    }

    companion object {
        @JvmStatic
        fun forType(type: String): ValueKind =
            when (type) {
                in PrimitiveTypes.primitiveTypeNames -> PrimitiveValue
                else -> values().firstOrNull { it.typeName == type } ?: Object
            }
    }
}
