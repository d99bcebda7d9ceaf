package com.torrenex.agent.bytecode;

import org.objectweb.asm.Label;

/**
 * A position in the code of a {@link MethodBuilder}.
 */
public class Label2 extends Label {
}
