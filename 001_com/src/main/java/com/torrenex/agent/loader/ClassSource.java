package com.torrenex.agent.loader;

import com.torrenex.agent.interception.TransactionInterception;

/**
 * What the weaver of one class hands to advice and probe entries: the callee classes whose static
 * methods woven transaction calls invoke.
 */
public interface ClassSource {

	/**
	 * The callee class with the static __ejt_t_enter/__ejt_t_exit/__ejt_t_exception methods of
	 * the interception's handler, visible from the woven class.
	 */
	Class<?> resolve(String className, TransactionInterception interception) throws ClassNotFoundException;
}
