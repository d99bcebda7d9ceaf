/*
 * Named span holding a value; it binds to a context, and open and close return a Span so they can
 * be chained.
 */
package com.torrenex.agent.base.interception;

public interface Span {

    String getName();

    void bind(InterceptionContext context, String name);

    Object getValue();

    void setValue(Object value);

    Span open(InterceptionContext context);

    Span close();
}
