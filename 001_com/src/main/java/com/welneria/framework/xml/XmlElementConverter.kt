/*
 * Rewrites the element tree that XMLEncoder produced in place, working depth-first from the root.
 * The root only loses its version attribute. Every other element goes through the rules of the
 * encoding type, and a non-null result replaces it in its parent. FULL turns void elements for
 * properties, indexes, add calls and put calls into property, element, add and entry elements.
 * NORMALIZE stores enum elements that carry an id and replaces idref references to them with
 * copies.
 */
package com.welneria.framework.xml

import org.jdom2.Document
import org.jdom2.Element

open class XmlElementConverter(private val encodingType: EncodingType) {
  /**
   * Holds clones of registered elements keyed by id. A repeated id overwrites the earlier entry,
   * and lookups return the stored clone itself. The map keeps its entries across convertTree calls
   * on the same instance.
   */
  protected val elementsById = mutableMapOf<String, Element>()
  fun registerElement(valueElement: Element): Boolean {
    val idAttr = valueElement.getAttributeValue("id") ?: return false
    elementsById[idAttr] = valueElement.clone()
    return true
  }
  /**
   * Recurses into the children of the element that convertElement returns. When an element is
   * replaced, the walk therefore continues through the replacement's children, which were either
   * moved over or built by the converter.
   */
  open fun convertTree(element: Element) {
    for (child: Element in convertElement(element).children) {
      convertTree(child)
    }
  }
  /**
   * A Document parent or a null parent marks the root. A replacement goes in at the original's
   * index, so the order of siblings is kept.
   */
  protected open fun convertElement(element: Element): Element {
    val parent = element.parent
    if (parent is Document || parent == null) {
      element.removeAttribute("version")
    }
    else  {
      if (parent is Element) {
        val newElement = when (encodingType) {
          EncodingType.NORMALIZE -> convertNormalized(element)
          EncodingType.FULL -> convertFull(element)
          else -> error("${encodingType.name}")
        }
        if (newElement != null) {
          parent.setContent(parent.indexOf(element), newElement)
          return newElement
        }
      }
    }
    return element
  }
  /**
   * An enum element with an id is registered and returned as a copy without its id. Any other
   * element whose idref names a registered element becomes a copy of that element without an id;
   * for example, <object idref="Enum0"/> becomes the stored enum element. Null means the element
   * stays unchanged.
   */
  private fun convertNormalized(element: Element): Element? {
    val normalized = when {
      (isEnumValue(element) && registerElement(element)) -> element
      else -> {
        val resolved = resolveIdref(element)
        if (resolved == element) return null
        resolved
      }
    }
    return normalized.clone().also { it.removeAttribute("id") }
  }
  private fun convertFull(element: Element): Element? {
    return when {
      isPropertyElement(element) -> {
        Element("property").also { newElement ->
          copyPropertyAttributes(newElement, element)
          newElement.addContent(element.removeContent())
        }
      }
      isSingleChildProperty(element) -> createEncodedElement(element, "property", true) {
        copyPropertyAttributes(it, element)
      }
      isIndexElement(element) -> {
        // setList is true only when the enclosing element has no elementType attribute.
        val setList = (element.parentElement?.getAttribute("elementType") == null)
        createEncodedElement(element, "element", setList, IndexAttributeCopier(element)::apply)
      }
      isAddElement(element) -> createEncodedElement(element, "add", true, NoOpElementAction::apply)
      isPutElement(element) -> {
        Element("entry").also { entryElement ->
          entryElement.addContent(element.removeContent())
        }
      }
      else -> null
    }
  }
  private fun copyPropertyAttributes(element: Element, source: Element) {
    val name = requireNotNull(source.getAttributeValue("property"))
    element.setAttribute("name", name)
    val id = source.getAttributeValue("id")
    if (id != null) {
      element.setAttribute("id", id)
    }
  }
  private fun createEncodedElement(element: Element, tagName: String, setList: Boolean, action: (Element) -> Unit): Element {
    // The predicates that lead here ensure exactly one child, so first() finds it. A child
    // carrying an idref is swapped for its registered element before the value kind is chosen.
    val entryNode = resolveIdref(requireNotNull(element.children.first()))
    return valueKindOf(entryNode)
      .createEncodedElement(tagName, entryNode, setList, this, action)
  }

  private fun resolveIdref(element: Element): Element {
    val idref = element.getAttributeValue("idref") ?: return element
    val id = elementsById[idref] ?: return element
    return id
  }
  private fun isPropertyElement(element: Element): Boolean {
    return (element.getName() == "void" && hasAttributeCount(element, 1) && element.getAttribute("property") != null && element.children.size > 1)
  }
  private fun isSingleChildProperty(element: Element): Boolean {
    return (element.getName() == "void" && hasAttributeCount(element, 1) && element.getAttribute("property") != null && element.children.size == 1)
  }
  private fun isIndexElement(element: Element): Boolean {
    return (element.getName() == "void" && element.getAttributes().size == 1 && element.getAttribute("index") != null && element.children.size == 1)
  }
  private fun isAddElement(element: Element): Boolean {
    return (element.getName() == "void" && element.getAttributes().size == 1 && element.getAttributeValue("method") == "add" && element.children.size == 1)
  }
  private fun isPutElement(element: Element): Boolean {
    return (element.getName() == "void" && element.getAttributes().size == 1 && element.getAttributeValue("method") == "put" && element.children.size == 2)
  }
  /**
   * The checks run in order and the first match wins. Any element that matches none of them is
   * treated as Object.
   */
  private fun valueKindOf(element: Element): ValueKind {
    return when {
      isStringValue(element) -> ValueKind.StringValue
      isEnumValue(element) -> ValueKind.Enum
      isNullValue(element) -> ValueKind.NullValue
      isPrimitiveValue(element) -> ValueKind.PrimitiveValue
      isArrayValue(element) -> ValueKind.Array
      else -> ValueKind.Object
    }
  }
  private fun isStringValue(element: Element): Boolean {
    return (element.getName() == "string" && element.getAttributes().size == 0)
  }
  private fun isEnumValue(element: Element): Boolean {
    return (element.getName() == "object" && element.getAttributeValue("class") == "java.lang.Enum" && element.getAttributeValue("method") == "valueOf" && hasAttributeCount(element, 2))
  }
  private fun isNullValue(element: Element): Boolean {
    return (element.getName() == "null" && element.getAttributes().size == 0)
  }
  private fun isPrimitiveValue(element: Element): Boolean {
    return (element.getName() in PrimitiveTypes.primitiveTypeNames && element.getAttributes().size == 0)
  }
  private fun isArrayValue(element: Element): Boolean {
    return (element.getName() == "array" && element.getAttributeValue("class") != null && element.getAttributeValue("length") != null && hasAttributeCount(element, 2))
  }
  // the expected attribute count, plus one if the element carries an id
  private fun hasAttributeCount(element: Element, i: Int): Boolean {
    // For example, hasAttributeCount(e, 1) holds for <void property="x"> and for <void
    // property="x" id="a">, but not for <void property="x" class="y">.
    return element.getAttributes().size == i + (if (element.getAttributeValue("id") != null) 1 else 0)
  }
}
