package com.torrenex.agent.instrument;

import com.torrenex.agent.instrument.definition.handler.HandlerDefinition;
import com.torrenex.agent.interception.AbstractNamingInterception;
import com.torrenex.agent.interception.TransactionInterception;

/**
 * Descriptors of the static __ejt_t_enter methods of the callee classes, matching what
 * AdviceWeaver pushes.
 */
public class DescriptorFactory {
	/** naming identifier, static name, class name, method name, receiver */
	static final String PLAIN_ENTER = "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;";
	/** receiver, name, extractors, group, reentry id */
	static final String NAMED_ENTER = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I";
	static final String ARGS = "[Ljava/lang/Object;";
	static final String VALUE = "Ljava/lang/Object;";

	/**
	 * @param type for naming interceptions: -1 when all arguments follow, 1 when one boxed
	 *            argument follows, 0 when none does
	 */
	public static String enterDescriptor(TransactionInterception interception, int type) {
		if (interception instanceof AbstractNamingInterception) {
			return NAMED_ENTER + (type == -1 ? ARGS : type == 1 ? VALUE : "") + ")V";
		}
		boolean capturing = interception.getDefinition() instanceof HandlerDefinition && ((HandlerDefinition) interception.getDefinition()).isCapturingArgs();
		return PLAIN_ENTER + (capturing ? ARGS : "") + ")V";
	}
}
