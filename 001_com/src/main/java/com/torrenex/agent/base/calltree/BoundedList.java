package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.DurationEvent;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a set of nodes that is bounded by an optional upper limit.
 */
public class BoundedList extends SampleCollector {
    private int count = 0;
    private int capacity = 0;
    /**
     * Sentinel of a circular doubly linked list. childEvent points to the newest node and
     * parentEvent to the oldest, so an empty list points to itself.
     */
    private DurationEvent head = new DurationEvent();

    public BoundedList() {
        this(0);
    }

    /**
     * Creates a node set with a capacity of "maximumAccepted"
     *
     * @param maximumAccepted if maximumAccepted > 0 the collection can hold a maximum of maximumAccepted elements
     */
    public BoundedList(int maximumAccepted) {
        this.capacity = maximumAccepted;
        head.childEvent = head.parentEvent = head;
    }

    @Override
    public void collect(BaseProbeEvent node) {
        DurationEvent n = (DurationEvent) node;
        //insert the new node right after head
        n.childEvent = head.childEvent;
        n.parentEvent = head;
        head.childEvent.parentEvent = n;
        head.childEvent = n;

        if (capacity > 0 && count >= capacity) {
            // total counts nodes evicted because the limit was reached.
            total++;
            //drop the oldest node
            head.parentEvent = head.parentEvent.parentEvent;
            head.parentEvent.childEvent = head;
        } else {
            //no limit or limit not reached
            count++;
        }
    }

    @Override
    public void setLimit(int limit) {
        // Lowering the limit does not trim nodes already held; count shrinks only as later inserts
        // evict nodes.
        this.capacity = limit;
    }


    public BoundedList copyEmpty() {
        return new BoundedList(capacity);
    }

    @NotNull
    public Iterator<BaseProbeEvent> iterator() {
        return new NodeIterator();
    }

    /**
     * @return actual count
     */
    @Override
    public int size() {
        return count;
    }

    public int getCapacity() {
        return capacity;
    }

    @Override
    public SampleCollector copy() {
        return copyEmpty();
    }


    /**
     * Iterates the nodes from the newest to the oldest.
     */
    public class NodeIterator implements Iterator {

        private DurationEvent cursor;
        private int index;

        private NodeIterator() {
            cursor = head.childEvent;
        }

        public boolean hasNext() {
            // hasNext is bounded by count rather than reaching the sentinel, and it reads count
            // live, so inserting nodes during iteration changes the result.
            return index != count;
        }

        public BaseProbeEvent nextNode() {
            if (index == count) throw new NoSuchElementException();
            DurationEvent result = cursor;
            cursor = cursor.childEvent;
            index++;
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object next() {
            return nextNode();
        }
    }
}
