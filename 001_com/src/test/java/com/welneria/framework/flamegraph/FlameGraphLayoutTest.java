package com.welneria.framework.flamegraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welneria.framework.ui.search.SearchMode;
import com.welneria.framework.ui.search.SearchOptions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Layout rules of the flame graph on a tree with self time:
 * root 100 = a 60 (a1 20, self 40) + b 30 (b1 30) + self 10.
 */
class FlameGraphLayoutTest {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private final FlameNode root = new FlameNode(null, "root", 100);
    private final FlameNode a = new FlameNode(root, "a", 60);
    private final FlameNode a1 = new FlameNode(a, "a1", 20);
    private final FlameNode b = new FlameNode(root, "b", 30);
    private final FlameNode b1 = new FlameNode(b, "b1", 30);

    private FlameGraph<FlameNode> graph(int width) {
        FlameGraph<FlameNode> graph = new FlameGraph<>(root);
        graph.setSize(width, 3 * FlameGraph.ROW_HEIGHT);
        return graph;
    }

    @Test
    void widthsAndOffsetsComeFromTotalsRelativeToTheOrigin() {
        assertEquals(0.6f, a.getWidth(root), 1e-6);
        assertEquals(0.6f, b.getOffset(root), 1e-6);
        assertEquals(0.6f, b1.getOffset(root), 1e-6);
        assertEquals(0.3f, b1.getWidth(root), 1e-6);
        // relative to b, b1 fills the whole width
        assertEquals(0f, b1.getOffset(b), 1e-6);
        assertEquals(1f, b1.getWidth(b), 1e-6);
        assertEquals(2, b1.getDepth());
        assertTrue(b1.isDescendantOf(root));
        assertFalse(b1.isDescendantOf(a));
    }

    @Test
    void nodeBoundsFollowDepthWithTheRootAtTheBottom() {
        FlameGraph<FlameNode> graph = graph(200);
        assertEquals(3, graph.getRowCount());
        assertEquals(new Rectangle(0, 2 * FlameGraph.ROW_HEIGHT, 200, FlameGraph.ROW_HEIGHT), graph.getNodeBounds(root));
        assertEquals(new Rectangle(120, FlameGraph.ROW_HEIGHT, 60, FlameGraph.ROW_HEIGHT), graph.getNodeBounds(b));
        assertEquals(new Rectangle(120, 0, 60, FlameGraph.ROW_HEIGHT), graph.getNodeBounds(b1));
    }

    @Test
    void hitTestingFindsTheNodeOfTheRowOrTheNextOneInAGap() {
        FlameGraph<FlameNode> graph = graph(200);
        assertSame(root, graph.nodeAt(new Point(195, 2 * FlameGraph.ROW_HEIGHT + 5)));
        assertSame(a1, graph.nodeAt(new Point(10, 5)));
        // in the gap left by a's self time, the next node of the row is taken
        assertSame(b1, graph.nodeAt(new Point(80, 5)));
        // right of the last node of the row there is none
        assertNull(graph.nodeAt(new Point(190, 5)));
        assertNull(graph.nodeAt(new Point(10, 3 * FlameGraph.ROW_HEIGHT + 1)));
    }

    @Test
    void settingARootShowsItsSubtreeAndKeepsAHistory() {
        FlameGraph<FlameNode> graph = graph(200);
        graph.setAsRoot(new FlameGraph.NodeSelection<>(b));
        assertSame(b, graph.getRoot());
        assertEquals(2, graph.getRowCount());
        // the two rows stay at the bottom of the three rows' height
        assertEquals(new Rectangle(0, FlameGraph.ROW_HEIGHT, 200, FlameGraph.ROW_HEIGHT), graph.getNodeBounds(b1));
        assertSame(b1, graph.nodeAt(new Point(10, FlameGraph.ROW_HEIGHT + 5)));
        assertNull(graph.nodeAt(new Point(10, 5)));

        graph.setAsRoot(new FlameGraph.NodeSelection<>(b1));
        graph.previousRoot();
        assertSame(b, graph.getRoot());
        graph.resetRoot();
        assertSame(root, graph.getRoot());
        assertEquals(3, graph.getRowCount());
    }

    @Test
    void quickSearchWalksTheTreeAndBringsBackTheOriginalRoot() {
        FlameGraph<FlameNode> graph = graph(200);
        graph.setAsRoot(new FlameGraph.NodeSelection<>(b));
        SearchOptions options = new SearchOptions("A", false);
        assertSame(a, graph.search(options, SearchMode.QUICKSEARCH));
        assertSame(root, graph.getRoot());
        assertSame(a1, graph.search(options, SearchMode.QUICKSEARCH_NEXT));
        assertNull(graph.search(options, SearchMode.QUICKSEARCH_NEXT));
        assertSame(a, graph.search(options, SearchMode.QUICKSEARCH_PREVIOUS));
        assertNull(graph.search(new SearchOptions("A", true), SearchMode.QUICKSEARCH));
    }

    @Test
    void hoverPopupSitsByTheMouseInAScrolledGraphCopiesItsTextAndHidesOnExit() {
        FlameNode n = a1;
        for (int i = 0; i < 17; i++) {
            n = new FlameNode(n, "n" + i, 20);
        }
        FlameGraph<FlameNode> graph = new FlameGraph<>(root);
        JRootPane rootPane = new JRootPane();
        rootPane.getContentPane().add(graph.getPanel());
        rootPane.setSize(300, 300);
        layout(rootPane);
        ((JScrollPane)graph.getPanel().getComponent()).getViewport().setViewPosition(new Point(0, 90));
        graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_MOVED, 0, 0, 10, 100, 0, false));

        Component[] popups = rootPane.getLayeredPane().getComponentsInLayer(JLayeredPane.POPUP_LAYER);
        Point mouse = SwingUtilities.convertPoint(graph, 10, 100, rootPane.getLayeredPane());
        assertEquals(new Point(mouse.x + 12, mouse.y + 12), popups[0].getLocation());
        assertEquals("n9", ((GraphPopup<?>)((Container)popups[0]).getComponent(0)).formatCopiedText("n9"));

        graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_EXITED, 0, 0, 10, -1, 0, false));
        assertEquals(0, rootPane.getLayeredPane().getComponentsInLayer(JLayeredPane.POPUP_LAYER).length);
    }

    private static void layout(Container c) {
        c.doLayout();
        for (Component child : c.getComponents()) {
            if (child instanceof Container) {
                layout((Container)child);
            }
        }
    }
}
