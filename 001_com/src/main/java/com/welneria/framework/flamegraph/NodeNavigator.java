package com.welneria.framework.flamegraph;

import com.welneria.framework.ui.search.SearchMode;
import com.welneria.framework.ui.search.SearchOptions;
import com.welneria.framework.ui.search.StringMatcher;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Navigates a flat list of flame nodes for hit testing and quick search; the list is held as
 * given, not copied.
 */
public class NodeNavigator<F extends FlameNode> {
    private List<F> nodes;

    public NodeNavigator(@NotNull List<F> nodes) {
        this.nodes = nodes;
    }

    @NotNull
    public List<F> getNodes() {
        return nodes;
    }

    /**
     * Assumes nodes are ordered by offset relative to origin, so the scan can stop at the first
     * node starting right of x. Returns null for an empty list.
     */
    @Nullable
    public F nodeAt(float x, float width, F origin) {
        for (FlameNode f : nodes) {
            float f0 = f.getOffset(origin);
            float f1 = f0 + f.getWidth(origin);

            if (x >= f0 && x < f1) {
                //noinspection unchecked
                return (F) f;
            } else if (f0 > x) {    //if the x offset is > f0, then we've already moved beyond f and there is no need to continue checking
                // Example: width 800, first node starting right of x spans 100..300; since 300 <
                // 800 that node is returned instead of null.
                if (f1 < width) {   //this is an edge case where the graph does not fill the entire canvas and the mouse is well beyond the last node; in this case we give the user the last node
                    //noinspection unchecked
                    return (F) f;
                } else {
                    break;
                }
            } else {
                continue;
            }
        }

        return null;
    }

    /**
     * Keeps only descendants of param, in their original order, in a new navigator; this one is
     * unchanged.
     */
    public NodeNavigator<F> filterBy(@NotNull F param) {
        return new NodeNavigator<>(nodes.stream().filter(f -> f.isDescendantOf(param)).collect(Collectors.toList()));
    }

    /**
     * Walks forward or backward from the start index and returns the first node whose name
     * matches; returns null if no start index exists or the list end is reached.
     */
    @Nullable
    public F quickSearch(SearchOptions options, SearchMode searchMode, @Nullable F startNode) {
        int index = getStartIndex(startNode, searchMode);
        if (index > -1) {
            while(index > -1 && index < nodes.size()) {
                FlameNode flameNode = nodes.get(index);
                // getSearchText returns null here, so subclasses that support search must override
                // it.
                if (StringMatcher.matches(flameNode.getNameChars(), getSearchText(), options)) {
                    //noinspection unchecked
                    return (F) flameNode;
                }
                if (searchMode == SearchMode.QUICKSEARCH_PREVIOUS) {
                    index--;
                } else {
                    index++;
                }
            }
        }
        return null;
    }

    protected char[] getSearchText() {
        return null;
    }

    /**
     * With no start node, PREVIOUS starts at the last node and other modes at 0. With a start
     * node, NEXT and PREVIOUS step one past it, or give -1 at either end so the search stops.
     */
    private int getStartIndex(F startNode, SearchMode searchMode) {
        int index = 0;
        if (startNode != null) {
            // indexOf gives -1 for a node not in the list; NEXT then starts at 0, PREVIOUS gives
            // -1, and other modes search nothing.
            index = nodes.indexOf(startNode);
            if (searchMode == SearchMode.QUICKSEARCH_NEXT) {
                index = index < nodes.size() - 1 ? index + 1 : -1;
            } else if (searchMode == SearchMode.QUICKSEARCH_PREVIOUS) {
                index = index > 0 ? index - 1 : -1;
            }
        } else if (searchMode == SearchMode.QUICKSEARCH_PREVIOUS) {
            index = nodes.size() - 1;
        }
        return index;
    }

    public void reset() {
        for (FlameNode f : nodes) {
            f.reset();
        }
    }
}
