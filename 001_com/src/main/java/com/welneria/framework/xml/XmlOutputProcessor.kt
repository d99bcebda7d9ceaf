/*
 * Hooks both the top-level and the per-element printing paths, so each element goes through
 * rewriteElement just before JDOM writes it, and names other than the four handled ones print
 * unchanged. For the typed cases, the ValueKind chosen from the type attribute builds a value
 * element, which wrapElement places under a void element, and the superclass then prints that
 * result and its children.
 */
package com.welneria.framework.xml

import java.io.Writer
import org.jdom2.Element
import org.jdom2.output.Format
import org.jdom2.output.support.AbstractXMLOutputProcessor
import org.jdom2.output.support.FormatStack
import org.jdom2.util.NamespaceStack

// Output processor that rewrites element, property, add and entry elements into the compact
// method-call form while writing, wrapping the value element in a "void" element.

object XmlOutputProcessor : AbstractXMLOutputProcessor() {
    override fun process(
        out: Writer,
        format: Format,
        element: Element,
    ) {
        // process is the entry point for a whole root element, so the root gets rewritten here as
        // well as in printElement.
        super.process(out, format, rewriteElement(element))
    }

    override fun printElement(
        out: Writer,
        fstack: FormatStack,
        nstack: NamespaceStack,
        element: Element,
    ) {
        super.printElement(out, fstack, nstack, rewriteElement(element))
    }

    private fun rewriteElement(element: Element) =
        when (element.name) {
            PrimitiveTypes.elementTag ->
                createTypedElement(element, element.parentElement?.getAttributeValue(XmlNames.elementTypeAttr).orEmpty()).also {
                    it.setAttribute(XmlNames.indexAttr, element.getAttributeValue(XmlNames.indexAttr))
                }

            PrimitiveTypes.propertyType ->
                createTypedElement(element, "").also {
                    it.setAttribute(XmlNames.propertyAttr, element.getAttributeValue(XmlNames.nameAttr))
                    element.getAttributeValue(XmlNames.idAttr)?.let { value -> it.setAttribute(XmlNames.idAttr, value) }
                }

            PrimitiveTypes.addMethod ->
                createTypedElement(element, "").also {
                    it.setAttribute(XmlNames.methodAttr, MethodNames.addName)
                }

            PrimitiveTypes.entryType ->
                ContentElement(PrimitiveTypes.voidType, element.content).also {
                    it.setAttribute(XmlNames.methodAttr, MethodNames.putName)
                }

            else -> element
        }

    private fun createTypedElement(
        element: Element,
        defaultType: String,
    ): Element {
        // The element's own type attribute wins, and defaultType is used only when it is missing.
        val type = element.getAttributeValue(XmlNames.typeAttr, defaultType)
        val value = ValueKind.forType(type).toValueElement(element)
        return wrapElement(PrimitiveTypes.voidType, value)
    }

    private fun wrapElement(
        elementName: String,
        element: Element,
    ) = element.parent?.let { ContentElement(elementName, it.content) } ?: Element(elementName).also { it.addContent(element) }
}
