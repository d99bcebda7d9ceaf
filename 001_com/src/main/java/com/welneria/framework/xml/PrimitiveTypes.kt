/*
 * Tag names of the XML bean format, plus the set of Java primitive type names, including void,
 * used to tell primitive-typed values apart.
 */
package com.welneria.framework.xml

object PrimitiveTypes {
    const val objectType: String = "object"

    const val nullType: String = "null"

    const val classType: String = "class"

    const val voidType: String = "void"

    const val stringType: String = "string"

    const val propertyType: String = "property"

    const val elementTag: String = "element"

    const val arrayType: String = "array"

    /**
     * Tag of an add-call element, which XmlOutputProcessor rewrites into a void element whose
     * method is add.
     */
    const val addMethod: String = "add"

    const val entryType: String = "entry"

    val primitiveTypeNames: Set<String> =
        setOf(
            Boolean::class.javaPrimitiveType!!.name,
            Byte::class.javaPrimitiveType!!.name,
            Char::class.javaPrimitiveType!!.name,
            Short::class.javaPrimitiveType!!.name,
            java.lang.Integer.TYPE.name,
            Long::class.javaPrimitiveType!!.name,
            Float::class.javaPrimitiveType!!.name,
            Double::class.javaPrimitiveType!!.name,
            Void::class.javaPrimitiveType!!.name,
        )
}
