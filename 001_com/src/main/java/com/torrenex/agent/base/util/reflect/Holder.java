/*
 * Mutable box holding one public object reference; clear does nothing.
 */
package com.torrenex.agent.base.util.reflect;

class Holder {

    public Object value;

    public void clear() {
    }

}
