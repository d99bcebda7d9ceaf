/*
 * Shows one flame node's label in a popup text pane and passes mouse input through to the graph
 * underneath. showNode fills the pane with the label's text and span styles, then marks the first
 * search match if options are given. Selecting text copies it to the system clipboard at once,
 * clears the selection and shows a "copied" tooltip beside the popup. Wheel events close the popup
 * and are re-sent to the graph panel's component. Presses and releases become pressAt and clickAt
 * calls in graph coordinates. showNode and layoutComponents use the text pane that
 * createComponents builds, and the one open tooltip lives in a shared field that hideTooltip
 * clears.
 */
package com.welneria.framework.flamegraph;

import com.welneria.framework.ui.BasePopup;
import com.welneria.framework.ui.MessageBundle;
import com.welneria.framework.ui.search.HighlightTextPane;
import com.welneria.framework.ui.search.SearchOptions;
import com.welneria.framework.ui.search.StringMatcher;
import com.welneria.framework.ui.tooltip.SelectionTooltip;
import com.jidesoft.swing.ResizablePanel;
import com.jidesoft.swing.ResizableWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GraphPopup<F extends FlameNode> extends BasePopup {
    private HighlightTextPane textArea;
    private FlameGraph<F> graph;
    /**
     * The "copied" tooltip now showing, or null when none is showing; hideTooltip hides it and
     * resets this to null.
     */
    private SelectionTooltip selectionTooltip;

    public GraphPopup(FlameGraph<F> graph) {
        super(graph.getPanel().getComponent(), true);
        this.graph = graph;
    }

    protected FlameGraph<F> getGraph() {
        return graph;
    }

    public void showNode(F node, @Nullable SearchOptions options) {
        // Drops a tooltip left over from a copy in the previously shown node.
        hideTooltip();
        FlameNode.NodeLabel label = node.getLabel();
        String text = label.getText();
        MutableAttributeSet as = textArea.getInputAttributes();
        // Clears every input attribute so the new text goes in unstyled, and only the spans below
        // style it.
        as.removeAttributes(as);
        textArea.setText(text);
        StyledDocument sd = textArea.getStyledDocument();
        // Each span's attributes are merged (replace=false) over its start and length, so
        // overlapping spans add up rather than replace each other.
        for (FlameNode.TextSpan s : label.getSpans()) {
            sd.setCharacterAttributes(s.getStart(), s.getLength(), s.getAttributes(), false);
        }

        //now check if we had a match for highlighting
        if (options != null) {
            StringMatcher.Match m = new StringMatcher.Match();
            // highlight stores the match bounds in m; for example start 4 and end 7 highlight 3
            // characters from offset 4.
            StringMatcher.highlight(text, options, m);
            if (m.found()) {
                sd.setCharacterAttributes(m.getStart(), m.getEnd() - m.getStart(), HighlightTextPane.HIGHLIGHT_ATTRIBUTES, false);
            }
        }
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        textArea = new HighlightTextPane(true);
        registerComponent(textArea);
        // Leaving the popup counts as leaving the graph, which hides the popup unless the mouse is on it.
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                // Re-bases the exit event from text-pane coordinates to graph coordinates before
                // handing it on.
                graph.dispatchEvent(SwingUtilities.convertMouseEvent(textArea, e, graph));
            }
        });
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        Container cp = getContentPane();
        // No insets and a single growing column; the pane fills the width but is capped at 450
        // pixels.
        cp.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        cp.add(textArea, "growx, wmax 450");
        textArea.getCaret().setSelectionVisible(true);
        textArea.addCaretListener(e -> {
            // Mark and dot differ only when text is selected, so the select(0, 0) call below fires
            // this listener again without copying a second time.
            if (e.getMark() != e.getDot()) {
                StringSelection ss = new StringSelection(formatCopiedText(textArea.getSelectedText()));
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);   //this looks funny but is actually correct

                //now get rid of the selection
                textArea.select(0, 0);

                //also need to show the tooltip
                if (isShowing()) {
                    Point sc = this.getLocationOnScreen();
                    // The tooltip is placed in graph coordinates, 10 pixels right of the popup's
                    // top-left corner.
                    SwingUtilities.convertPointFromScreen(sc, graph);
                    selectionTooltip = SelectionTooltip.show(MessageBundle.getMessage("selection.copied.to.clipboard.label"), graph,
                            sc.x + 10, sc.y);
                }
            }
        });
    }

    @Override
    public void hidePopupImmediately(boolean forceHide) {
        // The tooltip is closed together with the popup.
        super.hidePopupImmediately(forceHide);
        hideTooltip();
    }

    private void hideTooltip() {
        if (selectionTooltip != null) {
            selectionTooltip.hide();
            selectionTooltip = null;
        }
    }

    protected String formatCopiedText(String text) {
        return text;    //may be overridden
    }

    @Override
    protected ResizablePanel createLightweightPopupContainer(Component timedOutPanel) {
        // The lightweight and heavyweight containers get the same wheel handling, so behaviour
        // does not depend on which one the base class builds.
        ResizablePanel rp = super.createLightweightPopupContainer(timedOutPanel);
        return addWheelForwarding(rp);
    }

    @Override
    protected ResizableWindow createHeavyweightPopupContainer(Component timedOutPanel) {
        ResizableWindow rw = super.createHeavyweightPopupContainer(timedOutPanel);
        return addWheelForwarding(rw);
    }

    private <T extends Component> T addWheelForwarding(T comp) {
        comp.addMouseWheelListener(e -> {
            // The popup is hidden before the event is re-sent to the graph panel in that panel's
            // coordinates.
            this.hidePopup();
            dispatchToGraph(e);
        });
        return comp;
    }

    private void dispatchToGraph(MouseEvent e) {
        graph.getPanel().getComponent().dispatchEvent(toGraphEvent(e));
    }

    //Clicks do not close the popup; mouse wheel events close it and are passed on to the graph
    @Override
    protected boolean isHideOnClick() {
        return false;
    }

    @Override
    protected void handleMousePressed(MouseEvent e) {
        // After the base handling, the press is also sent to the graph as pressAt.
        super.handleMousePressed(e);
        forwardClick(e);
    }

    protected void handleMouseReleased(MouseEvent e) {
        // Acts only when the text pane has no selection; it repeats the base press handling and
        // pressAt, then sends clickAt to the graph.
        if (textArea.getSelectedText() == null) {
            super.handleMousePressed(e);
            forwardClick(e);
            graph.clickAt(toGraphEvent(e));
        }
    }

    private void forwardClick(MouseEvent e) {
        graph.pressAt(toGraphEvent(e));
    }

    @NotNull
    private MouseEvent toGraphEvent(MouseEvent e) {
        // Converts from whichever component received the event into the graph panel component's
        // coordinates.
        return SwingUtilities.convertMouseEvent(e.getComponent(), e, graph.getPanel().getComponent());
    }
}
