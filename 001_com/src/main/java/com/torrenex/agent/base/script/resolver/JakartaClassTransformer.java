/*
 * Makes a renamed copy of a compiled class. Internal names under javax/servlet/ become
 * jakarta/servlet/, and each reference to the class itself gets the "_Jakarta" suffix. transform
 * reads the bytes with a ClassReader, streams them through this visitor into a ClassWriter seeded
 * from the same reader, and returns the written bytes. visit stores the owner name, and every
 * later callback rewrites descriptors, signatures, owners and frame entries through remapName.
 * That only works because ASM calls visit before any field or method callback.
 */
package com.torrenex.agent.base.script.resolver;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Copies a class under a name with the "_Jakarta" suffix, rewriting javax.servlet references to jakarta.servlet.
 */
public class JakartaClassTransformer extends ClassVisitor {

	/**
	 * Shared with ServletProbe, which builds the Jakarta script class names with the same suffix,
	 * so the names it asks SessionLoader for match the classes produced here.
	 */
	static final String suffix = "_Jakarta";

	public static byte[] transform(byte[] bytecode) {
		ClassReader reader = new ClassReader(bytecode);
		// Flags 0 turns off max-stack and frame recomputation, so the stack map frames already in
		// the class pass through visitFrame and must be renamed there.
		ClassWriter writer = new ClassWriter(reader, 0);
		reader.accept(new JakartaClassTransformer(writer), 0);
		return writer.toByteArray();
	}

	private String ownerName;
	private String renamedOwnerName;

	public JakartaClassTransformer(ClassVisitor delegate) {
		super(Opcodes.ASM9, delegate);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.ownerName = name;
		// Stored in a field because remapName needs both names for every later descriptor, owner
		// and signature.
		this.renamedOwnerName = name + suffix;
		String[] remappedInterfaces = null;
		if (interfaces != null) {
			remappedInterfaces = new String[interfaces.length];
			for (int i = 0; i < interfaces.length; i++) {
				remappedInterfaces[i] = remapName(interfaces[i]);
			}
		}
		super.visit(version, access, renamedOwnerName, remapName(signature), remapName(superName), remappedInterfaces);
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		return super.visitField(access, name, remapName(desc), remapName(signature), value);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// Wraps the writer's method visitor so that type references inside the method body are
		// renamed as well as the method's own descriptor and signature.
		return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, remapName(desc), remapName(signature), exceptions)) {

			@Override
			public void visitTypeInsn(int opcode, String type) {
				super.visitTypeInsn(opcode, remapName(type));
			}

			@Override
			public void visitFieldInsn(int opcode, String owner, String name, String desc) {
				super.visitFieldInsn(opcode, remapName(owner), name, remapName(desc));
			}

			@Override
			public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
				super.visitMethodInsn(opcode, remapName(owner), name, remapName(desc), itf);
			}

			// The older four-argument form is overridden too, so calls arriving through either
			// overload are remapped.
			@Override
			public void visitMethodInsn(int opcode, String owner, String name, String desc) {
				super.visitMethodInsn(opcode, remapName(owner), name, remapName(desc));
			}

			@Override
			public void visitMultiANewArrayInsn(String str, int d) {
				super.visitMultiANewArrayInsn(remapName(str), d);
			}

			@Override
			public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
				super.visitLocalVariable(name, remapName(desc), remapName(signature), start, end, index);
			}

			@Override
			public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
				super.visitTryCatchBlock(start, end, handler, remapName(type));
			}

			@Override
			public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
				// Frame arrays mix Strings (internal class names) with non-String entries such as
				// Integer type tags and Labels, so remapArgs renames only the Strings.
				super.visitFrame(type, nLocal, remapArgs(local), nStack, remapArgs(stack));
			}
		};
	}

	/**
	 * Returns a new array rather than editing the caller's, and passes null through because a
	 * frame may have no locals or stack entries.
	 */
	private Object[] remapArgs(Object[] args) {
		if (args == null) {
			return null;
		}
		Object[] remapped = new Object[args.length];
		for (int i = 0; i < remapped.length; i++) {
			Object arg = args[i];
			if (arg instanceof String) {
				remapped[i] = remapName((String) arg);
			} else {
				remapped[i] = arg;
			}
		}
		return remapped;
	}

	private String remapName(String name) {
		// Null passes through because signature, superName and exception types may be absent. The
		// replacements are plain substring swaps, javax first and then the owner. For example,
		// with owner "p/Foo", the descriptor "(Ljavax/servlet/ServletRequest;)Lp/Foo;" becomes
		// "(Ljakarta/servlet/ServletRequest;)Lp/Foo_Jakarta;".
		return name == null ? null : name.replace("javax/servlet/", "jakarta/servlet/").replace(ownerName, renamedOwnerName);
	}
}
