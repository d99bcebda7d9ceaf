package com.torrenex.agent.base.util;

import com.torrenex.agent.bytecode.ClassBuilder;
import com.torrenex.agent.bytecode.MethodBuilder;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class ScriptClassLoaderTest {

	private static final String NAME = "com.torrenex.agent.base.__ZendeNo_Answer";

	private static byte[] generateScript() {
		ClassBuilder classBuilder = new ClassBuilder(ClassWriter.COMPUTE_MAXS);
		classBuilder.header(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, NAME.replace('.', '/'), null, "java/lang/Object", null);
		MethodBuilder builder = classBuilder.addMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "answer", "()I", null, null);
		builder.startCode();
		builder.ldc(42);
		builder.insn(Opcodes.IRETURN);
		builder.maxs(0, 0);
		builder.end();
		classBuilder.finish();
		return classBuilder.toBytes();
	}

	@Test
	void generatedScriptClassIsLoadedOncePerParentUntilReset() throws Exception {
		Map<String, byte[]> classBytes = Collections.singletonMap(NAME, generateScript());
		ClassLoader parent = getClass().getClassLoader();
		ScriptClassLoader loader = new ScriptClassLoader();

		Class<?> script = loader.loadClass(NAME, classBytes, parent);
		assertEquals(42, script.getMethod("answer").invoke(null));
		assertSame(script, loader.loadClass(NAME, classBytes, parent));

		loader.reset();
		assertNotSame(script, loader.loadClass(NAME, classBytes, parent));
	}

	@Test
	void compiledScriptsDecodeFromBase64TextOrGiveNull() {
		assertArrayEquals(new byte[] {1, 2, 3}, PayloadCodec.decode("AQ\nID"));
		assertNull(PayloadCodec.decode("not*base64"));
	}
}
