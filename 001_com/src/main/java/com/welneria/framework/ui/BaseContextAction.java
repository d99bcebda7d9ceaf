package com.welneria.framework.ui;

/**
 * Base of actions shown in context menus.
 */
public abstract class BaseContextAction extends BaseAction {
}
