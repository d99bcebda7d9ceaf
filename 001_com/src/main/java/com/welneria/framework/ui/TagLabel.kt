/*
 * Swing label drawn as a tag: a rounded rectangle in the tag color, light lavender by default,
 * fills the whole component behind the text, and a shared empty border pads the text.
 */
package com.welneria.framework.ui

import java.awt.Color
import java.awt.Graphics
import javax.swing.JLabel
import javax.swing.border.EmptyBorder
import org.jetbrains.annotations.Nls

class TagLabel @JvmOverloads constructor(@Nls text: String, private val tagColor: Color = defaultColor) : JLabel(text) {
    init {
        border = tagBorder
    }

    override fun paintComponent(g: Graphics) {
        // fill a rounded background in the tag color behind the text
        val originalColor = g.color
        g.color = tagColor
        g.fillRoundRect(0, 0, width, height, 5, 5)
        g.color = originalColor
        // Painted after the fill so the text lands on top of the tag background.
        super.paintComponent(g)
    }

    companion object {
        @JvmStatic
        val defaultColor = Color(230, 230, 255)
        private val tagBorder = EmptyBorder(3, 4, 3, 4)
    }
}
