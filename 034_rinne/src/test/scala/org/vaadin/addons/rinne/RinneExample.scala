package org.vaadin.addons.rinne

/**
 * Example: VTextField used as the Vaadin TextField it extends.
 */
object RinneExample {
  def main(args: Array[String]): Unit = {
    val field = new VTextField
    field.addValueChangeListener(event => println(s"value changed to ${event.getValue}"))
    field.setValue("hello")
    println(s"getValue = ${field.getValue}")
  }
}
