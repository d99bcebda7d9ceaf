/*
 * Patches OkHttp and the JDK's internal HttpURLConnection so that static helpers on PM21Callee see
 * connection releases, newly created event listeners and input-stream opening. The
 * StreamAllocation patch first inspects the existing release() body and only proceeds for one
 * specific shape. The RealCall patch substitutes the helper's result for the listener that the
 * factory creates. The HttpURLConnection patch wraps exactly one of getInputStream0 or
 * getInputStream, with advice that only takes effect once the method has called streaming(). Each
 * factory's getNames lists the single class it targets, and createEntry builds the visitor that
 * performs the rewrite.
 */
package com.torrenex.agent.instrumentation.clients;

import org.objectweb.asm.Type;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import com.torrenex.agent.bytecode.adapter.WeavingBuilder;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.loader.ClassSource;
import com.torrenex.agent.advice.AdviceWeaver;
import com.torrenex.agent.advice.MethodWrapper;
import com.torrenex.agent.interception.ProbeInterception;
import com.torrenex.agent.probe.EntryFactory;
import com.torrenex.agent.util.LogFacade;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OkHttpInstrumentations {

	static final String PM21_CALLEE = "com/torrenex/agent/callee/PM21Callee";
	private static final String EVENT_LISTENER_CLASS = "okhttp3/EventListener";

	@NotNull
	public static EntryFactory okStreamAllocationReleaseInstrumentation() {
		return new EntryFactory() {

			private static final String STREAM_ALLOCATION_CLASS = "okhttp3/internal/connection/StreamAllocation";
			private static final String EVENT_LISTENER_FIELD_DESC = "Lokhttp3/EventListener;";
			private static final String EVENT_LISTENER_FIELD_NAME = "eventListener";

			@Override
			public String[] getNames() {
				return new String[]{STREAM_ALLOCATION_CLASS};
			}

			@Override
			public ClassVisitor createEntry(final String className, ClassReader model, ClassWriter builder, ClassSource context) {
				final MethodInsn CONNECTION_RELEASED_METHOD = new MethodInsn(Opcodes.INVOKEVIRTUAL, EVENT_LISTENER_CLASS, "connectionReleased", "(Lokhttp3/Call;Lokhttp3/Connection;)V");
				final MemberKey release = new MemberKey("release", "()V", false);
				List<MethodInsn> callSites = PatchSupport.findCallSites(model, release);
				// Patching requires release() to contain no EventListener.callEnd call and exactly
				// one connectionReleased call. For example, two connectionReleased calls, or any
				// callEnd call, leave the class unpatched, and a null scan result does the same;
				// in each case createEntry returns null.
				if (callSites != null && !callSites.contains(new MethodInsn(Opcodes.INVOKEVIRTUAL, EVENT_LISTENER_CLASS, "callEnd", "(Lokhttp3/Call;)V")) && Collections.frequency(callSites, CONNECTION_RELEASED_METHOD) == 1) {
					return new PatchSupport.MemberRecorder(builder) {
						@Override
						public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
							// super.visitMethod runs first so the recorder sees every method.
							// ClassReader delivers all fields before any method, so when release
							// is reached hasField already knows whether eventListener is declared.
							MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
							if (release.matches(name, descriptor, access) && hasField(EVENT_LISTENER_FIELD_NAME, EVENT_LISTENER_FIELD_DESC, false)) {
								LogFacade.log(LogCategory2.INSTRUMENTATION, 5, true, "patching %s %s\n", name, descriptor);
								return new PatchSupport.CallSiteEditor(mv, true, CONNECTION_RELEASED_METHOD) {

									@Override
									protected void afterCall(MethodInsn jp, boolean forArgs) {
										// connectionReleased returns void, so the stack is as it
										// was before the call. This pushes the owner Class and
										// this.eventListener for the helper, which also returns
										// void.
										mv.visitLdcInsn(Type.getObjectType(className));
										mv.visitVarInsn(Opcodes.ALOAD, 0);
										mv.visitFieldInsn(Opcodes.GETFIELD, STREAM_ALLOCATION_CLASS, EVENT_LISTENER_FIELD_NAME, EVENT_LISTENER_FIELD_DESC);
										mv.visitMethodInsn(Opcodes.INVOKESTATIC, PM21_CALLEE, "__ejt_i_patch_okStreamAllocRelease", "(Ljava/lang/Class;Ljava/lang/Object;)V", false);
									}
								};
							} else {
								return mv;
							}
						}
					};
				}
				return null;
			}
		};
	}

	@NotNull
	public static EntryFactory okInitInstrumentation() {
		return new EntryFactory() {

			@Override
			public String[] getNames() {
				return new String[]{"okhttp3/internal/connection/RealCall"};
			}

			@Override
			public ClassVisitor createEntry(final String className, ClassReader model, ClassWriter builder, ClassSource context) {
				return new PatchSupport.MemberFilter(builder, new MemberKey("<init>", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)V", false)) {
					@Override
					protected MethodVisitor patchMember(MethodVisitor method, MemberKey key) {
						return new PatchSupport.CallSiteEditor(method, true, new MethodInsn(Opcodes.INVOKEINTERFACE, "okhttp3/EventListener$Factory", "create", "(Lokhttp3/Call;)Lokhttp3/EventListener;")) {
							@Override
							protected void afterCall(MethodInsn jp, boolean forArgs) {
								// The new listener is on top. LDC and SWAP give Class, listener,
								// where the Class pushed is EventListener rather than RealCall.
								// The helper returns Object, and CHECKCAST restores the
								// EventListener type that the following constructor code expects.
								// Whatever the helper returns therefore replaces the listener the
								// factory created.
								mv.visitLdcInsn(Type.getObjectType(EVENT_LISTENER_CLASS));
								mv.visitInsn(Opcodes.SWAP);
								mv.visitMethodInsn(Opcodes.INVOKESTATIC, PM21_CALLEE, "__ejt_i_patch_okInit", "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;", false);
								mv.visitTypeInsn(Opcodes.CHECKCAST, EVENT_LISTENER_CLASS);
							}

						};
					}
				};
			}
		};
	}

	@NotNull
	public static EntryFactory urlConnectionInstrumentation() {
		return new EntryFactory() {

			private static final String INPUT_STREAM_DESCRIPTOR = "()Ljava/io/InputStream;";

			@Override
			public String[] getNames() {
				return new String[]{"sun/net/www/protocol/http/HttpURLConnection"};
			}

			@Override
			public ClassVisitor createEntry(final String className, ClassReader model, ClassWriter builder, ClassSource context) {
				// A pre-pass over the class, skipping code, debug info and frames, collects member
				// declarations only. This fixes the choice between getInputStream0 and
				// getInputStream before any method reaches the wrapping visitor.
				final PatchSupport.MemberRecorder recorder = new PatchSupport.MemberRecorder(null);
				model.accept(recorder, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
				final MemberKey getInputStream0 = new MemberKey("getInputStream0", INPUT_STREAM_DESCRIPTOR, false);
				final MemberKey getInputStream = new MemberKey("getInputStream", INPUT_STREAM_DESCRIPTOR, false);
				final boolean hasGetInputStream0Method = recorder.hasMethod(getInputStream0);
				final Type ownerType = Type.getObjectType("sun/net/www/protocol/http/HttpURLConnection");
				// Points the advice at urlGetInputStream on PM21Callee. The resulting interception
				// is used for the one method that gets wrapped.
				final InterceptionDefinition getInputStreamImpl = new InterceptionDefinition("", INPUT_STREAM_DESCRIPTOR, 66816).setTargetMethodName("urlGetInputStream");
				getInputStreamImpl.setClassName(PM21_CALLEE);
				final ProbeInterception interception = new ProbeInterception(getInputStreamImpl);
				return new MethodWrapper(builder, false) {
					@Override
					public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
						// Exactly one method is wrapped: getInputStream0 when the class declares
						// it, otherwise getInputStream. Every other method falls through to the
						// unwrapped visitor below.
						if ((hasGetInputStream0Method && getInputStream0.matches(name, descriptor, access)) || (!hasGetInputStream0Method && getInputStream.matches(name, descriptor, access))) {
							LogFacade.log(LogCategory2.INSTRUMENTATION, 5, true, "wrapping %s %s\n", name, descriptor);
							return wrapMethod(access, name, descriptor, signature, exceptions, new AdviceWeaver(access, name, descriptor, Collections.singletonList(interception), className, ownerType, Collections.emptyList(), context, new HashSet<>()) {

								// Set once a call to streaming() is seen in the wrapped method,
								// and never cleared. Until then, both instruction advice and exit
								// advice are suppressed. A new weaver, and so a new false flag, is
								// created for each wrapped method.
								boolean active;

								@Override
								protected void onInstruction(WeavingBuilder cb, int opcode) {
									if (active) {
										super.onInstruction(cb, opcode);
									}
								}

								@Override
								protected void onMethodExit(WeavingBuilder cb) {
									if (active) {
										super.onMethodExit(cb);
									}
								}

								@Override
								protected void onMethodInsn(int opcode, String target, String name, String descriptor, boolean itf) {
									if (PatchSupport.matchesInsn(Opcodes.INVOKEVIRTUAL, "sun/net/www/protocol/http/HttpURLConnection", "streaming", "()Z", opcode, target, name, descriptor)) {
										active = true;
									}
								}
							});
						}
						return super.visitMethod(access, name, descriptor, signature, exceptions);
					}
				};
			}
		};
	}
}
