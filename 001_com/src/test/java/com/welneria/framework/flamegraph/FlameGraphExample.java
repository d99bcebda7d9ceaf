package com.welneria.framework.flamegraph;

import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens a flame graph of a small call tree and prints where each node is drawn. The argument is
 * the number of seconds to keep the window open; without it the window stays until it is closed.
 */
public class FlameGraphExample {

    public static void main(String[] args) throws Exception {
        FlameNode main = new FlameNode(null, "main", 100);
        FlameNode load = new FlameNode(main, "loadConfig", 20);
        new FlameNode(load, "parseXml", 15);
        FlameNode process = new FlameNode(main, "process", 70);
        new FlameNode(new FlameNode(process, "compute", 40), "multiply", 30);
        new FlameNode(process, "writeResult", 25);

        FlameGraph<FlameNode>[] graph = new FlameGraph[1];
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            graph[0] = new FlameGraph<>(main);
            frame[0] = new JFrame("Flame graph");
            frame[0].setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame[0].add(graph[0].getPanel());
            frame[0].setSize(640, 240);
            frame[0].setVisible(true);
        });
        SwingUtilities.invokeAndWait(() -> {
            System.out.println("Flame graph of " + graph[0].getRowCount() + " rows, " + graph[0].getWidth() + " pixels wide:");
            print(graph[0], main);
        });
        if (args.length > 0) {
            Thread.sleep(Long.parseLong(args[0]) * 1000);
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }

    private static void print(FlameGraph<FlameNode> graph, FlameNode node) {
        Rectangle r = graph.getNodeBounds(node);
        System.out.printf("  %-12s depth %d  x %3d  width %3d  y %3d%n", node.getName(), node.getDepth(), r.x, r.width, r.y);
        for (FlameNode child : node.getChildren()) {
            print(graph, child);
        }
    }
}
