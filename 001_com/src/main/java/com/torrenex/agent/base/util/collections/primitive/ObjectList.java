package com.torrenex.agent.base.util.collections.primitive;

import java.util.ArrayList;

/**
 * A plain list of objects.
 */
public class ObjectList<E> extends ArrayList<E> {
}
