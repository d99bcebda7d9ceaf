/*
 * Holds the fixed method and class names that the XML encoding refers to.
 */
package com.welneria.framework.xml

object MethodNames {
    const val enumClassName: String = "java.lang.Enum"

    const val valueOfName: String = "valueOf"

    const val addName: String = "add"

    const val putName: String = "put"
}
