/*
 * Attribute-bearing context with an untyped Map of attributes, setters that each return an
 * Arguments, attachment of child payloads and an activity flag.
 */
package com.torrenex.agent.base.interception;

import java.util.Map;

public interface BaseContext {

    Map getAttributes();

    Arguments addAttribute(String key, Object value);

    Arguments invokeWith(String key, Object value, Object[] arguments);

    Arguments setAttribute(String key, Object value);

    Arguments setIndexedAttribute(String key, int index, Object value);

    void addChild(Arguments payload);

    boolean isActive();
}
