package com.torrenex.agent.bytecode.adapter;

import com.torrenex.agent.bytecode.MethodBuilder;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * The code writer advice gets for a woven method. The "stack" is the argument list the method was
 * called with: advice copies argument values onto the operand stack or writes them back.
 */
public class WeavingBuilder extends MethodBuilder {

	public WeavingBuilder(MethodVisitor mv, int access, String name, String descriptor) {
		super(mv, access, name, descriptor);
	}

	/**
	 * The argument types of the woven method.
	 */
	public Type[] getStackTypes() {
		return getArgumentTypes();
	}

	/**
	 * Pushes all arguments as one Object[], primitives boxed.
	 */
	public void pushStackTop() {
		loadArgArray();
	}

	/**
	 * Pushes a copy of argument index.
	 */
	public void copyStackValue(int index) {
		loadArg(index);
	}

	/**
	 * Stores the stack top into argument index, replacing the argument for the rest of the method.
	 */
	@Override
	public void storeLocal(int index) {
		storeArg(index);
	}

	/**
	 * Pushes the default value a capturing handler gets: the arguments as Object[].
	 */
	public void pushDefault() {
		loadArgArray();
	}
}
