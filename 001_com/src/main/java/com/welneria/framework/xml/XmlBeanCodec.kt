/*
 * Converts a bean to a JDOM element and back using the java.beans XML encoder and decoder. encode
 * writes the bean to bytes, parses them with SAXBuilder and detaches the root. Unless the encoding
 * type is NONE, it then rewrites that root through XmlElementConverter. decode prints the element
 * back to bytes, using XmlOutputProcessor only for FULL, and reads one object from them. Both
 * directions use getClassLoader, which subclasses may override along with configure.
 */
package com.welneria.framework.xml

import java.beans.ExceptionListener
import java.beans.XMLDecoder
import java.beans.XMLEncoder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.jdom2.Element
import org.jdom2.input.SAXBuilder
import org.jdom2.output.XMLOutputter

open class XmlBeanCodec(private val encodingType: EncodingType = EncodingType.FULL): ExceptionListener {
  // class loader of the thread that created this codec
  private val initialClassLoader: ClassLoader = Thread.currentThread().contextClassLoader

  fun encode(bean: Any): Element {
    val baos = ByteArrayOutputStream()
    val thread = Thread.currentThread()
    val savedClassLoader = thread.contextClassLoader
    // The encoder resolves classes through the thread's context loader, so that loader is swapped
    // for the codec's loader here and restored in finally, even when writing fails.
    thread.contextClassLoader = getClassLoader()
    try {
      XMLEncoder(baos).use { xmlEncoder ->
        configure(xmlEncoder)
        xmlEncoder.writeObject(bean)
      }
    }
    finally {
      thread.contextClassLoader = savedClassLoader
    }

    val element = SAXBuilder().build(ByteArrayInputStream(baos.toByteArray())).detachRootElement()
    if (encodingType != EncodingType.NONE) {
      XmlElementConverter(encodingType).convertTree(element)
    }
    return element
  }
  fun decode(element: Element): Any {
    val baos = ByteArrayOutputStream()
    val xmlProcessor = if (encodingType == EncodingType.FULL) XmlOutputProcessor else null
    XMLOutputter(xmlProcessor).output(element, baos)
    return XMLDecoder(ByteArrayInputStream(baos.toByteArray()), null, this, getClassLoader()).use { it.readObject() }
  }
  override fun exceptionThrown(e: Exception) {
    e.printStackTrace()
  }

  protected open fun getClassLoader(): ClassLoader = initialClassLoader

  protected open fun configure(xmlEncoder: XMLEncoder) {
    xmlEncoder.exceptionListener = this
    xmlEncoder.setPersistenceDelegate(File::class.java, FilePersistenceDelegate)
  }
}
