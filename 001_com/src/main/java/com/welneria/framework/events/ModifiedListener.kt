/*
 * Callback interface with one no-argument method that returns nothing.
 */
package com.welneria.framework.events

interface ModifiedListener {
    fun modified()
}
