/*
 * Links each array kind to the element-type text written in XML and to the boxed Java class name
 * of its elements, with lookups both ways.
 */
package com.welneria.framework.xml

import kotlin.reflect.KClass

enum class ArrayType(
    private val elementClass: KClass<*>,
    val elementTypeValue: String = requireNotNull(elementClass.javaPrimitiveType).name,
) {
    StringArray(String::class, "string"),
    ByteArray(Byte::class),
    CharArray(Char::class),
    ShortArray(Short::class),
    IntArray(Int::class),
    LongArray(Long::class),
    FloatArray(Float::class),
    DoubleArray(Double::class),
    ;

    val javaTypeName = elementClass.javaObjectType.name

    companion object {
        /**
         * Throws when no kind matches, whereas the Java-name lookup returns null.
         */
        fun fromElementTypeValue(elementTypeValue: String): ArrayType = ArrayType.values().first { it.elementTypeValue == elementTypeValue }

        fun fromJavaTypeName(javaTypeName: String): ArrayType? = ArrayType.values().firstOrNull { it.javaTypeName == javaTypeName }
    }
}
