/*
 * Styled text pane whose line wrapping is fixed when it is built: the constructor installs an
 * editor kit whose view factory picks a view for each document element. With wrapping on,
 * paragraphs use the standard paragraph view and text runs use a label view that reports a zero
 * minimum width, so a long run cannot hold the paragraph wider than the space it is given. With
 * wrapping off, text runs use plain label views and paragraphs use a view that is laid out at
 * near-maximal width and never shrinks below its preferred width, so each line stays whole.
 */
package com.welneria.framework.ui

import javax.swing.JTextPane
import javax.swing.text.AbstractDocument
import javax.swing.text.BoxView
import javax.swing.text.ComponentView
import javax.swing.text.Element
import javax.swing.text.IconView
import javax.swing.text.LabelView
import javax.swing.text.ParagraphView
import javax.swing.text.StyleConstants
import javax.swing.text.StyledEditorKit
import javax.swing.text.View
import javax.swing.text.ViewFactory

open class WrapTextPane(wrap: Boolean) : JTextPane() {
    init {
        editorKit = WrapEditorKit(wrap)
    }

    private class WrapEditorKit(wrap: Boolean) : StyledEditorKit() {
        /**
         * One factory per kit, returned on every call, so all views follow the same wrap setting.
         */
        private val viewFactory = WrapViewFactory(wrap)

        override fun getViewFactory(): ViewFactory {
            return viewFactory
        }
    }

    private class WrapViewFactory(private val wrapLines: Boolean) : ViewFactory {
        override fun create(elem: Element): View {
            // Dispatches on the element name; any name not listed falls back to a plain label
            // view.
            val kind = elem.name
            return when (kind) {
                AbstractDocument.ContentElementName -> {
                    if (wrapLines) {
                        NoWrapLabelView(elem)
                    } else {
                        LabelView(elem)
                    }
                }

                AbstractDocument.ParagraphElementName -> {
                    if (wrapLines) {
                        ParagraphView(elem)
                    } else {
                        NoWrapParagraphView(elem)
                    }
                }

                AbstractDocument.SectionElementName -> {
                    // Sections stack their paragraphs top to bottom.
                    BoxView(elem, View.Y_AXIS)
                }

                StyleConstants.ComponentElementName -> {
                    ComponentView(elem)
                }
                StyleConstants.IconElementName -> {
                    IconView(elem)
                }
                else -> LabelView(elem)
            }
        }
    }

    private class NoWrapParagraphView(elem: Element) : ParagraphView(elem) {
        override fun isVisible(): Boolean {
            return true
        }

        /**
         * Minimum equals preferred span, so the enclosing layout cannot squeeze the paragraph
         * below its full unbroken line width.
         */
        override fun getMinimumSpan(axis: Int): Float {
            return super.getPreferredSpan(axis)
        }

        /**
         * Weight 1 on X lets the paragraph stretch sideways, 0 on Y keeps its height fixed, and
         * any other axis value throws.
         */
        override fun getResizeWeight(axis: Int): Int {
            return when (axis) {
                View.X_AXIS -> 1
                View.Y_AXIS -> 0
                else -> throw IllegalArgumentException("Invalid axis: $axis")
            }
        }

        override fun getAlignment(axis: Int): Float {
            // An X alignment of 0 pins the paragraph to the left edge.
            return if (axis == View.X_AXIS) {
                0f
            } else {
                super.getAlignment(axis)
            }
        }

        override fun layout(width: Int, height: Int) {
            // lay out with an effectively unlimited width so lines are never broken
            super.layout(2147483646, height)
        }
    }

    private class NoWrapLabelView(elem: Element) : LabelView(elem) {
        /**
         * A zero minimum on X lets the paragraph narrow past this run's width so the run can be
         * broken; Y keeps the superclass height.
         */
        override fun getMinimumSpan(axis: Int): Float {
            return when (axis) {
                View.X_AXIS -> 0f
                View.Y_AXIS -> super.getMinimumSpan(axis)
                else -> throw IllegalArgumentException("Invalid axis: $axis")
            }
        }
    }
}
