/*
 * JDOM element that presents another node's content list as its own without reparenting any of it,
 * so it can be written out while the content stays where it is.
 */
package com.welneria.framework.xml

import org.jdom2.Content
import org.jdom2.Element

// Element that exposes an existing content list instead of owning its own content
class ContentElement(name: String, private val contentList: List<Content>) : Element(name) {
    override fun getContent(): List<Content> = contentList

    override fun getChildren(): List<Element> = contentList.filterIsInstance<Element>()

    /**
     * Returns a mutable copy and leaves the shared list untouched.
     */
    override fun removeContent(): List<Content> = contentList.toMutableList()

    override fun getChild(cname: String?): Element? {
        return contentList.filterIsInstance<Element>().find { it.name == cname }
    }

    override fun clone(): Element {
        // The clone is an ordinary element that owns clones of each shared node, detached from the
        // original list.
        return Element(name).also { e -> contentList.forEach { e.addContent(it.clone()) } }
    }
}
