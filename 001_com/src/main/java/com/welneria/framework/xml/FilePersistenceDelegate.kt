/*
 * Makes java.beans encoding of File values use forward slashes: each file is recreated through its
 * one-string path constructor with backslashes replaced, and two files count as the same when
 * their converted paths match.
 */
package com.welneria.framework.xml

import java.beans.DefaultPersistenceDelegate
import java.beans.Encoder
import java.beans.Expression
import java.io.File

object FilePersistenceDelegate : DefaultPersistenceDelegate(arrayOf("path")) {
    override fun mutatesTo(
        oldInstance: Any?,
        newInstance: Any?,
    ) = if (oldInstance is File && newInstance is File) {
        normalizePath(newInstance) == normalizePath(oldInstance)
    } else {
        // Pairs that are not both File values keep the default comparison.
        super.mutatesTo(oldInstance, newInstance)
    }

    override fun instantiate(
        oldInstance: Any,
        out: Encoder,
    ) = Expression(oldInstance, oldInstance::class.java, "new", arrayOf<Any>(normalizePath(oldInstance as File)))

    private fun normalizePath(file: File) = file.path.replace('\\', '/')
}
