/*
 * Builds three bytecode patches for Apache HttpClient classes. Each is an EntryFactory that names
 * the classes it applies to and returns an ASM ClassVisitor, which rewrites selected methods as
 * they are copied into the ClassWriter. The two fluent-async factories pass every Runnable that
 * Async.execute hands to Executor.execute or to a Thread constructor through a static helper,
 * which may replace it. The doExecute factory first scans the method's call sites, then reports
 * the owner class, host and request at a point chosen from that scan. The async factory reports
 * the exchange handler and its response consumer just before requestConnection runs.
 */
package com.torrenex.agent.instrumentation.clients;

import org.objectweb.asm.Type;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.loader.ClassSource;
import com.torrenex.agent.probe.EntryFactory;
import com.torrenex.agent.util.LogFacade;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HttpClientInstrumentations {

	/**
	 * Internal names of the helper classes whose static methods the injected bytecode calls. The
	 * 4.x patches use PM22 and the client5 fluent patch uses PM23.
	 */
	private static final String PM22_CALLEE = "com/torrenex/agent/callee/PM22Callee";
	private static final String PM23_CALLEE = "com/torrenex/agent/callee/PM23Callee";

	@NotNull
	public static EntryFactory fluentAsyncInstrumentation() {
		return createFluentAsyncInstrumentation("org/apache/http/client/fluent/Async", "(Lorg/apache/http/client/fluent/Request;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;", PM22_CALLEE);
	}
	
	@NotNull
	public static EntryFactory hc5FluentAsyncInstrumentation() {
		return createFluentAsyncInstrumentation("org/apache/hc/client5/http/fluent/Async", "(Lorg/apache/hc/client5/http/fluent/Request;Lorg/apache/hc/core5/http/io/HttpClientResponseHandler;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;", PM23_CALLEE);
	}

	@NotNull
	private static EntryFactory createFluentAsyncInstrumentation(final String fluentClass, final String methodDesc, final String callee) {
		return new EntryFactory() {
			@Override
			public String[] getNames() {
				return new String[]{fluentClass};
			}

			@Override
			public ClassVisitor createEntry(final String className, ClassReader model, ClassWriter builder, ClassSource context) {
				return new PatchSupport.MemberFilter(builder, new MemberKey("execute", methodDesc, false)) {
					@Override
					protected MethodVisitor patchMember(MethodVisitor method, MemberKey key) {
						LogFacade.log(LogCategory2.INSTRUMENTATION, 5, true, "patching %s\n", key);
						return new PatchSupport.CallSiteEditor(method, true, new MethodInsn(Opcodes.INVOKEINTERFACE, "java/util/concurrent/Executor", "execute", "(Ljava/lang/Runnable;)V"), new MethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Thread", "<init>", "(Ljava/lang/Runnable;)V")) {
							@Override
							protected void beforeCall(MethodInsn jp, boolean forArgs) {
								// The Runnable argument of the matched call is on top of the
								// stack. Pushing the owner Class and swapping gives Class,
								// Runnable for the helper. The helper's returned Runnable takes
								// the original's place, so Executor.execute or new
								// Thread(Runnable) receives whatever the helper returns.
								mv.visitLdcInsn(Type.getObjectType(className));
								mv.visitInsn(Opcodes.SWAP);
								mv.visitMethodInsn(Opcodes.INVOKESTATIC, callee, "__ejt_i_patch_fluent", "(Ljava/lang/Class;Ljava/lang/Runnable;)Ljava/lang/Runnable;", false);
							}
						};
					}
				};
			}
		};
	}

	@NotNull
	public static EntryFactory doExecuteInstrumentation() {
		return new EntryFactory() {

			private static final String DO_EXECUTE_SIGNATURE = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
			private static final String DO_EXECUTE_NAME = "doExecute";
			private static final String WRAP_CLASS = "org/apache/http/client/methods/HttpRequestWrapper";
			private static final String WRAP_NAME = "wrap";

			@Override
			public String[] getNames() {
				return new String[]{"org/apache/http/impl/client/InternalHttpClient"};
			}

			@Override
			public ClassVisitor createEntry(final String className, ClassReader model, ClassWriter builder, ClassSource context) {
				final MethodInsn wrapCall = new MethodInsn(Opcodes.INVOKESTATIC, WRAP_CLASS, WRAP_NAME, "(Lorg/apache/http/HttpRequest;Lorg/apache/http/HttpHost;)Lorg/apache/http/client/methods/HttpRequestWrapper;");
				MemberKey doExecuteMember = new MemberKey(DO_EXECUTE_NAME, DO_EXECUTE_SIGNATURE, false);
				// Scans the unpatched doExecute body for the calls it makes. When this yields
				// null, createEntry returns null and no visitor is supplied for this class.
				final List<MethodInsn> callSites = PatchSupport.findCallSites(model, doExecuteMember);
				if (callSites != null) {
					final Type ownerType = Type.getObjectType(className);
					return new PatchSupport.MemberFilter(builder, doExecuteMember) {
						@Override
						protected MethodVisitor patchMember(MethodVisitor method, MemberKey key) {
							LogFacade.log(LogCategory2.INSTRUMENTATION, 5, true, "patching %s\n", key);
							// Handles two shapes of doExecute. When the body calls
							// HttpRequestWrapper.wrap, the report is placed right after that call
							// so it sees the wrapper. Otherwise the report is placed at method
							// entry with the raw request.
							if (callSites.contains(wrapCall)) {
								return new PatchSupport.CallSiteEditor(method, false, wrapCall) {
									@Override
									protected void afterCall(MethodInsn jp, boolean forArgs) {
										// Operand stack: wrapper → wrapper, wrapper → wrapper,
										// wrapper, Class → wrapper, Class, wrapper. Then local 1,
										// the HttpHost argument, is pushed. The void helper
										// consumes the top three values and leaves the wrapper
										// where the original code expects it.
										mv.visitInsn(Opcodes.DUP);
										mv.visitLdcInsn(ownerType);
										mv.visitInsn(Opcodes.SWAP);
										mv.visitVarInsn(Opcodes.ALOAD, 1);
										mv.visitMethodInsn(Opcodes.INVOKESTATIC, PM22_CALLEE, "__ejt_i_patch_apacheExecuteInternalWrap", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/Object;)V", false);
									}
								};
							} else {
								return new MethodVisitor(Opcodes.ASM9, method) {
									@Override
									public void visitCode() {
										super.visitCode();
										mv.visitLdcInsn(ownerType); //(Ljava/lang/Class;Lorg/apache/http/HttpRequest;Lorg/apache/http/HttpHost;)V
										// Local 0 is this, so local 2 is the HttpRequest and local
										// 1 the HttpHost. The helper returns void, so the original
										// body starts with an empty stack as before.
										mv.visitVarInsn(Opcodes.ALOAD, 2);
										mv.visitVarInsn(Opcodes.ALOAD, 1);
										mv.visitMethodInsn(Opcodes.INVOKESTATIC, PM22_CALLEE, "__ejt_i_patch_apacheExecuteInternal43", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/Object;)V", false);
									}
								};
							}
						}
					};
				} else {
					return null;
				}
			}
		};
	}

	@NotNull
	public static EntryFactory asyncMinimalStartInstrumentation() {
		return new EntryFactory() {

			private static final String RESPONSE_DESC = "Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;";
			private static final String RESPONSE_NAME = "responseConsumer";
			private static final String CONSUMER_CLASS = "org/apache/http/impl/nio/client/MinimalClientExchangeHandlerImpl";

			@Override
			public String[] getNames() {
				return new String[]{CONSUMER_CLASS};
			}

			@Override
			public ClassVisitor createEntry(final String className, ClassReader model, ClassWriter builder, ClassSource context) {
				final MemberKey responseConsumer = new MemberKey(RESPONSE_NAME, RESPONSE_DESC, false);
				final Type ownerType = Type.getObjectType(className);
				return new PatchSupport.MemberFilter(builder, new MemberKey("start", "()V", false)) {
					@Override
					protected MethodVisitor patchMember(MethodVisitor method, MemberKey key) {
						// The injected GETFIELD reads responseConsumer, so start is only patched
						// when the class declares that field with the expected descriptor.
						// Otherwise null is returned for this method.
						if (hasField(responseConsumer)) {
							LogFacade.log(LogCategory2.INSTRUMENTATION, 5, true, "patching %s\n", key);
							return new PatchSupport.CallSiteEditor(method, true, new MethodInsn(Opcodes.INVOKEVIRTUAL, CONSUMER_CLASS, "requestConnection", "()V")) {
								@Override
								protected void beforeCall(MethodInsn jp, boolean forArgs) {
									// The receiver of requestConnection is on top. DUP gives obj,
									// obj; LDC and SWAP give obj, Class, obj; DUP and GETFIELD
									// give obj, Class, obj, consumer. The void helper takes the
									// top three values, leaving obj for requestConnection itself.
									mv.visitInsn(Opcodes.DUP);
									mv.visitLdcInsn(ownerType);
									mv.visitInsn(Opcodes.SWAP);
									mv.visitInsn(Opcodes.DUP);
									mv.visitFieldInsn(Opcodes.GETFIELD, CONSUMER_CLASS, responseConsumer.name, responseConsumer.descriptor);
									mv.visitMethodInsn(Opcodes.INVOKESTATIC, PM22_CALLEE, "__ejt_i_patch_asyncMinimalStart", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/Object;)V", false);
								}
							};
						}
						return null;
					}
				};
			}
		};
	}
}
