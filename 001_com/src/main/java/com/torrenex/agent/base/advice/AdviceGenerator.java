/*
 * Builds with ASM a final probe class that extends the base probe class and implements the given
 * interface. For each planned method it adds up to three callbacks, for enter, exit and exception,
 * each named after the target method plus the phase's display name. Every callback first fetches
 * the probe state through getState and keeps it in a local. Enter callbacks record extra arguments
 * into that state, either on a pooled stack or in one reused entry guarded by a nesting counter,
 * and exit and exception callbacks read them back before running the advice. Advice is a static
 * method of the plan's class, called inside a catch-all block while a boolean flag on the state is
 * raised. When enter callbacks produce slots, a state subclass holding one field set per slot is
 * defined first, and the probe gets a createState method that builds it.
 */
package com.torrenex.agent.base.advice;

import com.torrenex.agent.bytecode.ClassBuilder;
import com.torrenex.agent.bytecode.Label2;
import com.torrenex.agent.bytecode.MethodBuilder;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import com.torrenex.agent.base.annotations.TimingPayload;
import com.torrenex.agent.base.probes.CustomProbe;
import com.torrenex.agent.base.probes.Payload;
import com.torrenex.agent.base.interception.params.Advice;
import com.torrenex.agent.base.interception.params.InstrumentedClass;
import com.torrenex.agent.base.interception.params.InterceptionParameter;
import com.torrenex.agent.base.interception.params.TelemetryMethod;
import com.torrenex.agent.base.pool.ObjectPool;
import com.torrenex.agent.base.pool.PoolClassGenerator;
import com.torrenex.agent.base.pool.PoolClassGeneratorCache;
import com.torrenex.agent.base.pool.Poolable;
import com.torrenex.agent.base.support.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class AdviceGenerator {
	
	/**
	 * Internal name of the base state class. The generated state class extends it, and split,
	 * payload-exit and update calls are emitted against it rather than against the subclass.
	 */
	private static final String holderType = Type.getInternalName(CustomProbe.ProbeState.class);

	private static final String targetType = Type.getDescriptor(Payload.class);


	public static final Type classType = Type.getType(Class.class);

	public static final Type throwableType = Type.getType(Throwable.class);

	public static final Type objectType = Type.getType(Object.class);

	public static final Type stringType = Type.getType(String.class);

	private static final String getStateName = "getState";

	private static final String getStateDesc = "()L" + holderType + ";";

	/**
	 * Descriptor of the probe's startPayload and startEventPayload: they take the state and return
	 * the Payload that is later handed to fillTiming.
	 */
	private static final String stateMethodDesc = "(L" + holderType + ";)" + targetType;

	private static final String fillTimingDesc = "(" + targetType + ")V";

	/**
	 * pop is declared to return Poolable, so emitStackLoad must cast the result to the pooled
	 * entry type before storing it.
	 */
	private static final String popDesc = "()" + Type.getDescriptor(Poolable.class);

	private static final String stackOwnerType = Type.getInternalName(ObjectPool.class);

	private static final String stringDesc = Type.getDescriptor(String.class);

	private static final String payloadDesc = Type.getDescriptor(TimingPayload.class);

	private static final String updatePayloadName = "updatePayload";

	private static final String exitSplitName = "exitSplit";
	
	private static final String objectToStringDesc = "(Ljava/lang/Object;)Ljava/lang/String;";

	private static final String countIncreasedName = "countIncreasedOther";
	
	private final InstrumentedClass plan;
	
	private final ClassLoader classLoader;
	
	private final PoolClassGeneratorCache factory;
	
	/**
	 * Slash-separated internal name of the probe class being generated; it is turned into a dotted
	 * name only when the class is defined.
	 */
	private final String targetName;
	
	/**
	 * Type that the state is cast to and whose fields are accessed: targetName plus State when a
	 * state class is needed, otherwise the base state type, in which case emitLoadState emits no
	 * cast.
	 */
	private final String stateClassName;

	public AdviceGenerator(final InstrumentedClass plan, final ClassLoader classLoader, final PoolClassGeneratorCache factory, final String targetName) {
		super();
		this.plan = plan;
		this.classLoader = classLoader;
		this.factory = factory;
		this.targetName = targetName;
		// plan must be assigned before this line, because needsStateClass reads its methods.
		this.stateClassName = needsStateClass() ? targetName + "State" : holderType;
	}

	public Class generateClass(final String baseName) {
		// COMPUTE_MAXS lets every method end with maxs(0, 0). Frames are not computed, and class
		// version 1.5 below does not require stack map frames.
		final ClassBuilder classBuilder = new ClassBuilder(ClassWriter.COMPUTE_MAXS);
		classBuilder.header(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, targetName, null, CalleeGenerator.PROBE_CLASS_NAME, new String[] {baseName});
    	addCreationTextMethod(classBuilder);
		List<SlotInfo> slots = new ArrayList<SlotInfo>();
		for (int i = 0; i < plan.getMethods().size(); i++) {
			TelemetryMethod method = plan.getMethods().get(i);
			InterceptionDefinition definition = method.getDescriptor();
			SlotInfo entrySlot = null;
			if (method.hasEnterBody()) {
				// The enter callback takes the target method's own descriptor. emitEntry stores
				// the state in local getStackSize, and a started payload goes into the next local.
				MethodBuilder builder = classBuilder.addMethod(Opcodes.ACC_PUBLIC, definition.getTargetMethodName() + AdvicePhase.ENTER, method.getMethodDescriptor(), null, CalleeGenerator.EXCEPTION_TYPES);
				builder.startCode();
				Label2 returnStart = new Label2();
				// emitEntry may jump to returnStart when a counter shows an outer call is already
				// being recorded. That jump skips the payload start, the advice and fillTiming
				// below.
				entrySlot = emitEntry(builder, method, i, returnStart);
				if (method.hasPayloadReturn() || method.hasSplitPayload()) {
					builder.varInsn(Opcodes.ALOAD, 0);
					builder.varInsn(Opcodes.ALOAD, method.getStackSize());
					String startPayloadName;
					// PAYLOAD return kinds start an event payload; other payload or split-payload
					// methods use startPayload.
					if (method.getReturnKind() == TelemetryMethod.ReturnKind.PAYLOAD) {
						startPayloadName = "startEventPayload";
					} else {
						startPayloadName = "startPayload";
					}
					builder.methodInsn(Opcodes.INVOKEVIRTUAL, targetName, startPayloadName, stateMethodDesc, false);
					builder.varInsn(Opcodes.ASTORE, method.getStackSize() + 1);
				}
				if (method.getEnterAdvice() != null) {
					// The advice runs in a catch-all block. While it runs, the state flag named by
					// getReturnMethodName is set, or no flag is set when that name is null.
					emitGuardedCall(builder, method, method.getStackSize(), getReturnMethodName(method), new Runnable() {

						@Override
						public void run() {
							emitEnterArguments(builder, method, method.getStackSize());
						}

					});
				}
				// Only payload returns hand the started payload back to the state's fillTiming;
				// split payloads stop after starting it.
				if (method.hasPayloadReturn()) {
					builder.varInsn(Opcodes.ALOAD, method.getStackSize());
					builder.varInsn(Opcodes.ALOAD, method.getStackSize() + 1);
					builder.methodInsn(Opcodes.INVOKEVIRTUAL, stateClassName, "fillTiming", fillTimingDesc, false);
				}
				emitReturn(builder, returnStart);
			}
			// Copy that the anonymous Runnables below can capture. When there is no enter callback
			// it is null, so the exit side loads no entry.
			final SlotInfo enteredSlot = entrySlot;
			if (method.hasReturnBody()) {
				// The exit callback uses the dispatch descriptor. When hasTarget is true, local 1
				// holds the return value and local 2 the owner class; otherwise the owner class is
				// in local 1.
				MethodBuilder builder = classBuilder.addMethod(Opcodes.ACC_PUBLIC, definition.getTargetMethodName() + AdvicePhase.EXIT, CalleeGenerator.dispatchDescriptor(method), null, CalleeGenerator.EXCEPTION_TYPES);
				builder.startCode();
				Label2 returnStart = new Label2();
				boolean isStatic = CalleeGenerator.hasTarget(method);
				// First local after the callback's arguments. Example: hasTarget true with a
				// constructor instance gives 2 + 1 + 1 = 4, so the instance is in 3 (firstFree -
				// 1), the state in 4 and the entry in 5.
				int firstFree = 2 + (isStatic ? 1 : 0) + (method.isThisInConstructor() ? 1 : 0);
				// Loads the state and any recorded entry. With a counter slot, this returns early
				// unless this exit brings the counter back to zero.
				emitStackLoad(builder, entrySlot, firstFree, returnStart);
				emitExitSplit(builder, method, firstFree);
				if (method.getReturnAdvice() != null) {
					emitGuardedCall(builder, method, firstFree, getCountIncreasedName(method), new Runnable() {

						@Override
						public void run() {
							// Return value in local 1, or -1 so that a null is pushed; no
							// throwable; owner in 2 or 1; an instance only for constructors.
							emitExitArguments(builder, method.getReturnAdvice(), method, enteredSlot, firstFree, isStatic ? 1 : -1, -1, isStatic ? 2 : 1, method.isThisInConstructor() ? firstFree - 1 : -1);
						}

					});
				}
				emitPayloadExit(builder, method, firstFree);
				emitReturn(builder, returnStart);
			}
			if (method.hasExceptionBody()) {
				MethodBuilder builder = classBuilder.addMethod(Opcodes.ACC_PUBLIC, definition.getTargetMethodName() + AdvicePhase.EXCEPTION, CalleeGenerator.exceptionDescriptor(method), null, CalleeGenerator.EXCEPTION_TYPES);
				builder.startCode();
				Label2 returnStart = new Label2();
				// The exception callback has the throwable in local 1 and the owner in local 2, so
				// free locals start at 3, or at 4 when a constructor instance occupies 3.
				final int firstFree = 3 + (method.isThisInConstructor() ? 1 : 0);
				emitStackLoad(builder, entrySlot, firstFree, returnStart);
				// Recording exits get the same split handling as normal exits. Other split methods
				// call the exception variants on the state.
				if (method.isRecordingExit()) {
					emitExitSplit(builder, method, firstFree);
				} else if (method.isSplit()) {
					String exitSplitName;
					if (method.hasSplitPayload()) {
						exitSplitName = "exceptionPayloadSplit";
					} else {
						exitSplitName = "exitSplit";
					}
					builder.varInsn(Opcodes.ALOAD, firstFree);
					builder.methodInsn(Opcodes.INVOKEVIRTUAL, holderType, exitSplitName, "()V", false);
				}
				if (method.getExceptionAdvice() != null) {
					emitGuardedCall(builder, method, firstFree, getCountIncreasedName(method), new Runnable() {

						@Override
						public void run() {
							emitExitArguments(builder, method.getExceptionAdvice(), method, enteredSlot, firstFree, -1, 1, 2, method.isThisInConstructor() ? firstFree - 1 : -1);

						}
					});
				}
				// Recording exits close the payload as a normal exit; other payload returns report
				// it through exceptionPayload.
				if (method.isRecordingExit()) {
					emitPayloadExit(builder, method, firstFree);
				} else if (method.hasPayloadReturn()) {
					builder.varInsn(Opcodes.ALOAD, firstFree);
					builder.methodInsn(Opcodes.INVOKEVIRTUAL, holderType, "exceptionPayload", "()V", false);
				}

				emitReturn(builder, returnStart);
			}
			// Slots come only from methods with an enter callback, and each slot becomes fields in
			// the state class.
			if (entrySlot != null) {
				slots.add(entrySlot);
			}
		}
		PoolClassGenerator.writeConstructor(classBuilder, CalleeGenerator.PROBE_CLASS_NAME);
		// createState returns a new generated state built with this probe. The state class is
		// defined here, before the probe class that refers to it.
		if (!slots.isEmpty()) {
			String constructorDesc = "(L" + CalleeGenerator.PROBE_CLASS_NAME + ";)V";
			MethodBuilder builder = classBuilder.addMethod(Opcodes.ACC_PUBLIC, "createState", "()L" + holderType + ";", null, null);
			builder.startCode();
			builder.typeInsn(Opcodes.NEW, stateClassName);
			builder.insn(Opcodes.DUP);
			builder.varInsn(Opcodes.ALOAD, 0);
			builder.methodInsn(Opcodes.INVOKESPECIAL, stateClassName, "<init>", constructorDesc, false);
			builder.insn(Opcodes.ARETURN);
			builder.maxs(0, 0);
			builder.end();
			emitStateClass(stateClassName, constructorDesc, slots);
		}
		classBuilder.finish();
		// ClassDefiner takes the dotted binary name, so the slashes are replaced.
		return ClassDefiner.define(targetName.replace('/', '.'), classBuilder.toBytes(), classLoader);
	}

	/**
	 * Name of the state's boolean flag raised while enter advice runs. PAYLOAD kinds use
	 * splitPayloadReturn or payloadReturn; other payload or split-payload methods use
	 * countIncreasedOther. Anything else gets null, and then emitRecordingFlag writes nothing.
	 */
	@Nullable
	private String getReturnMethodName(final TelemetryMethod method) {
		String retval = null;
		if (method.getReturnKind() == TelemetryMethod.ReturnKind.PAYLOAD) {
			if (method.isSplit()) {
				retval = "splitPayloadReturn";
			} else {
				retval = "payloadReturn";
			}
		} else if (method.hasPayloadReturn() || method.hasSplitPayload()) {
			retval = "countIncreasedOther";
		}
		return retval;
	}

	/**
	 * Flag raised around exit and exception advice: countIncreasedOther for payload returns,
	 * otherwise null, which means no flag.
	 */
	@Nullable
	private String getCountIncreasedName(final TelemetryMethod method) {
		if (method.hasPayloadReturn()) {
			return "countIncreasedOther";
		}
		return null;
	}

	/**
	 * Stores the state in local getStackSize and sets up the slot the exit side reads back, or
	 * returns null when nothing is recorded. Injectable methods with extra parameters push them
	 * onto a pooled stackN, so each nested call gets its own entry. Non-injectable methods use
	 * counterN and, when they have extra parameters, one reused entryN whose dI fields only the
	 * outermost call overwrites. The state is duplicated on the operand stack exactly when a
	 * branch below consumes it.
	 */
	private SlotInfo emitEntry(final MethodBuilder builder, final TelemetryMethod method, final int index, final Label2 returnStart) {
		// state = (state class) this.getState();
		emitLoadState(builder, !method.isInjectable() || !method.getExtraParams().isEmpty(), method.getStackSize());
		if (!method.getExtraParams().isEmpty()) {
			PoolClassGenerator generateClass = factory.getGenerator(method.getExtraParams(), method.isInjectable());
			if (method.isInjectable()) {
				String name = "stack" + index;
				SlotInfo entrySlot = new SlotInfo(generateClass, name, null, null);
				// state.stackX
				builder.fieldInsn(Opcodes.GETFIELD, stateClassName, name, entrySlot.stackDescriptor);
				// With usesThis, recording starts at local 2, which enter advice also reads as
				// THIS, so d0 holds the instance and dN holds parameter N - 1.
				int param = method.isUsesThis() ? 2 : 3; // 1 is owner type.
				for (Type parameterType : method.getExtraParams()) {
					builder.varInsn(parameterType.getOpcode(Opcodes.ILOAD), param);
					// Wide types advance two locals. Example: (long, int) starting at 3 loads
					// local 3, then local 5.
					param = param + parameterType.getSize();
				}
				// stackX.push(params);
				builder.methodInsn(Opcodes.INVOKEVIRTUAL,entrySlot.stackType, "push", generateClass.getPushDesc(), false);
				return entrySlot;
			} else {
				String entryName = "entry" + index;
				String counterName = "counter" + index;
				SlotInfo entrySlot = new SlotInfo(generateClass, null, entryName, counterName);
				emitCounterIncrement(builder, counterName, returnStart);
				// entry = state.entryX;
				builder.varInsn(Opcodes.ALOAD, method.getStackSize());
				builder.fieldInsn(Opcodes.GETFIELD, stateClassName, entryName, entrySlot.entryDescriptor);
				int param = method.isUsesThis() ? 2 : 3; // 1 is owner type.
				// DUP keeps the entry reference for the next PUTFIELD, and the last store consumes
				// it. Example with three values: entry, DUP, p0, PUTFIELD d0, DUP, p1, PUTFIELD
				// d1, p2, PUTFIELD d2 leaves the stack empty.
				for (int i = 0; i < method.getExtraParams().size(); i++) {
					if (i < method.getExtraParams().size() - 1) {
						builder.insn(Opcodes.DUP);
					}
					Type parameterType = method.getExtraParams().get(i);
					// entry.dI = param;
					builder.varInsn(parameterType.getOpcode(Opcodes.ILOAD), param);
					param = param + parameterType.getSize();
					builder.fieldInsn(Opcodes.PUTFIELD, entrySlot.entryType, "d" + i, parameterType.getDescriptor());
				}

				return entrySlot;
			}
		} else if (!method.isInjectable()) {
			String counterName = "counter" + index;
			SlotInfo entrySlot = new SlotInfo(null, null, null, counterName);
			emitCounterIncrement(builder, counterName, returnStart);
			return entrySlot;
		} else {
			return null;
		}
	}

	/**
	 * Split methods end the split on the state, through exitPayloadSplit when they carry a split
	 * payload and exitSplit otherwise; other methods emit nothing.
	 */
	private void emitExitSplit(final MethodBuilder builder, final TelemetryMethod method, final int firstFree) {
		if (method.isSplit()) {
			String exitSplitName;
			if (method.hasSplitPayload()) {
				exitSplitName = "exitPayloadSplit";
			} else {
				exitSplitName = "exitSplit";
			}
			builder.varInsn(Opcodes.ALOAD, firstFree);
			builder.methodInsn(Opcodes.INVOKEVIRTUAL, holderType, exitSplitName, "()V", false);
		}
	}

	private void emitPayloadExit(final MethodBuilder builder, final TelemetryMethod method, final int firstFree) {
		if (method.hasPayloadReturn()) {
			builder.varInsn(Opcodes.ALOAD, firstFree);
			builder.methodInsn(Opcodes.INVOKEVIRTUAL, holderType, "exitPayload", "()V", false);
		}
	}

	/**
	 * returnStart is marked just before the single RETURN, so every early-exit jump in a callback
	 * lands here.
	 */
	private void emitReturn(final MethodBuilder builder, final Label2 returnStart) {
		builder.mark(returnStart);
		builder.insn(Opcodes.RETURN);
		builder.maxs(0, 0);
		builder.end();
	}

	/**
	 * Stores the state in firstFree and, when there is a slot, leaves a copy on the operand stack
	 * for the field read below. An entry, when one exists, ends up in firstFree + 1.
	 */
	private void emitStackLoad(final MethodBuilder builder, final SlotInfo entrySlot, final int firstFree, final Label2 returnStart) {
		emitLoadState(builder, entrySlot != null, firstFree);
		if (entrySlot != null) {
			// Pooled path: each exit pops the entry its matching enter pushed, so nested calls
			// pair up. No counter check is made.
			if (entrySlot.stackField != null) {
				// entry = (entry class) state.stackX.pop();
				builder.fieldInsn(Opcodes.GETFIELD, stateClassName, entrySlot.stackField, entrySlot.stackDescriptor);
				builder.methodInsn(Opcodes.INVOKEVIRTUAL, stackOwnerType, "pop", popDesc, false);
				builder.typeInsn(Opcodes.CHECKCAST, entrySlot.entryType);
				builder.varInsn(Opcodes.ASTORE, firstFree + 1);
			} else {
				// if (state.counterX <= 0 || --state.counterX != 0) { return; }
				builder.fieldInsn(Opcodes.GETFIELD, stateClassName, entrySlot.counterField, "I");
				// An exit with no counted enter (counter 0 or below) returns here without changing
				// the counter.
				builder.jumpInsn(Opcodes.IFLE, returnStart);
				builder.varInsn(Opcodes.ALOAD, firstFree);
				builder.insn(Opcodes.DUP);
				builder.fieldInsn(Opcodes.GETFIELD, stateClassName, entrySlot.counterField, "I");
				builder.insn(Opcodes.ICONST_1);
				builder.insn(Opcodes.ISUB);
				// DUP_X1 keeps the new value under the stored field so IFNE can test it. Example
				// for a nested call: the enters raise the counter 0→1→2, the inner exit lowers it
				// 2→1 and returns, and the outer exit lowers it 1→0 and goes on.
				builder.insn(Opcodes.DUP_X1);
				builder.fieldInsn(Opcodes.PUTFIELD, stateClassName, entrySlot.counterField, "I");
				builder.jumpInsn(Opcodes.IFNE, returnStart);
				if (entrySlot.entryField != null) {
					// entry = state.entryX;
					builder.varInsn(Opcodes.ALOAD, firstFree);
					builder.fieldInsn(Opcodes.GETFIELD, stateClassName, entrySlot.entryField, entrySlot.entryDescriptor);
					builder.varInsn(Opcodes.ASTORE, firstFree + 1);
				}
			}
		}
	}

	/**
	 * Defines the state subclass. Stack and entry fields are final and created once in the
	 * constructor; counters are plain int fields that start at 0. The constructor has the same
	 * one-probe-argument descriptor as the base constructor it chains to.
	 */
	private void emitStateClass(final String stateClassName, final String constructorDesc, final List<SlotInfo> entries) {
		final ClassBuilder classBuilder = new ClassBuilder(ClassWriter.COMPUTE_MAXS);
		classBuilder.header(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, stateClassName, null, holderType, null);
		for (SlotInfo entrySlot : entries) {
			if (entrySlot.stackField != null) {
				classBuilder.addField(Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, entrySlot.stackField, entrySlot.stackDescriptor, (String) null, (Object) null);
			} else {
				if (entrySlot.entryField != null) {
					classBuilder.addField(Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, entrySlot.entryField, entrySlot.entryDescriptor, (String) null, (Object) null);
				}
				// state.counterX
				classBuilder.addField(Opcodes.ACC_PUBLIC, entrySlot.counterField, "I", (String) null, (Object) null);
			}
		}
		MethodBuilder builder = classBuilder.addMethod(Opcodes.ACC_PUBLIC, "<init>", constructorDesc, null, null);
		builder.startCode();
		builder.varInsn(Opcodes.ALOAD, 0);
		// the probe argument
		builder.varInsn(Opcodes.ALOAD, 1);
		builder.methodInsn(Opcodes.INVOKESPECIAL, holderType, "<init>", constructorDesc, false);
		for (SlotInfo entrySlot : entries) {
			builder.varInsn(Opcodes.ALOAD, 0);
			if (entrySlot.stackField != null) {
				// state.stack
				builder.typeInsn(Opcodes.NEW, entrySlot.stackType);
				builder.insn(Opcodes.DUP);
				builder.methodInsn(Opcodes.INVOKESPECIAL, entrySlot.stackType, "<init>", "()V", false);
				builder.fieldInsn(Opcodes.PUTFIELD, stateClassName, entrySlot.stackField, entrySlot.stackDescriptor);
			} else {
				if (entrySlot.entryType != null) {
					// state.entry
					builder.typeInsn(Opcodes.NEW, entrySlot.entryType);
					builder.insn(Opcodes.DUP);
					builder.methodInsn(Opcodes.INVOKESPECIAL, entrySlot.entryType, "<init>", "()V", false);
					builder.fieldInsn(Opcodes.PUTFIELD, stateClassName, entrySlot.entryField, entrySlot.entryDescriptor);
				}
			}
		}
		builder.insn(Opcodes.RETURN);
		builder.maxs(0, 0);
		builder.end();
		ClassDefiner.define(stateClassName.replace('/', '.'), classBuilder.toBytes(), classLoader);
	}

	/**
	 * Per-method layout in the state class: either a stack field, or a counter with an optional
	 * entry field. Pool and pooled class names are present only when a generator was given.
	 */
	private static class SlotInfo {
		
		final String entryField;
		
		final String stackField;
		
		final String counterField;
		
		final String stackType;
		
		final String stackDescriptor;
		
		final String entryType;
		
		final String entryDescriptor;

		public SlotInfo(final PoolClassGenerator generator, final String stackField, final String entryField, final String counterField) {
			super();
			this.stackField = stackField;
			this.entryField = entryField;
			this.counterField = counterField;
			// Counter-only slots have no generator, so every type name stays null.
			if (generator == null) {
				entryDescriptor = null;
				entryType = null;
				stackDescriptor = null;
				stackType = null;
			} else {
				stackType = generator.getGeneratedPoolName();
				stackDescriptor = "L" + stackType + ";";
				entryType = generator.getGeneratedPooledName();
				entryDescriptor = "L" + entryType + ";";
			}
		}
		

	}

	/**
	 * True when any planned method records extra parameters or is non-injectable, the same
	 * conditions under which emitEntry creates a slot.
	 */
	private boolean needsStateClass() {
		for (final TelemetryMethod method : plan.getMethods()) {
			if (!method.getExtraParams().isEmpty() || !method.isInjectable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects the state on the operand stack and consumes it. Stack: state, old → old, state, old
	 * → old, state, old+1 → old, which IFNE then pops, so only a call that finds 0 continues.
	 */
	private void emitCounterIncrement(final MethodBuilder builder, final String counterField, final Label2 returnStart) {
		// state.counterX++
		builder.insn(Opcodes.DUP);
		builder.fieldInsn(Opcodes.GETFIELD, stateClassName, counterField, "I");
		builder.insn(Opcodes.DUP_X1);
		builder.insn(Opcodes.ICONST_1);
		builder.insn(Opcodes.IADD);
		builder.fieldInsn(Opcodes.PUTFIELD, stateClassName, counterField, "I");
		// if (old value != 0) { return; }
		builder.jumpInsn(Opcodes.IFNE, returnStart);
	}

	/**
	 * Calls the inherited getState non-virtually, casts it when a state subclass exists, and
	 * stores it in slot. When dup is set, one copy stays on the operand stack for the caller.
	 */
	private void emitLoadState(final MethodBuilder builder, final boolean dup, final int slot) {
		builder.varInsn(Opcodes.ALOAD, 0);
		builder.methodInsn(Opcodes.INVOKESPECIAL, CalleeGenerator.PROBE_CLASS_NAME, getStateName, getStateDesc, false);
		if (!stateClassName.equals(holderType)) {
			builder.typeInsn(Opcodes.CHECKCAST, stateClassName);
		}
		if (dup) {
			builder.insn(Opcodes.DUP);
		}
		builder.varInsn(Opcodes.ASTORE, slot);
	}

	/**
	 * Pushes one value per advice parameter from the enter callback's own locals, then calls the
	 * advice. RETURN and EXCEPTION sources fail during generation, since an enter has neither
	 * value.
	 */
	private void emitEnterArguments(final MethodBuilder builder, final TelemetryMethod method, final int firstFree) {
		final Advice advice = method.getEnterAdvice();
		if (advice != null) {
			for (final InterceptionParameter parameter : advice.getParameters()) {
				Type natural = null;
				switch (parameter.getSource()) {
					case CONTEXT:
						builder.varInsn(Opcodes.ALOAD, firstFree);
						break;
					case PARAMETER:
						// sizeOfFirstParams(order) serves as the local index, and the load opcode
						// follows the parameter's type.
						builder.varInsn(parameter.getType().getOpcode(Opcodes.ILOAD), method.sizeOfFirstParams(parameter.getOrder()));
						natural = TelemetryMethod.erasePayloadType(parameter.getType());
						break;
					case RETURN:
						// not available in enter advice
						throw new RuntimeException("return value not available");
					case THIS:
						builder.varInsn(Opcodes.ALOAD, 2);
						natural = objectType;
						break;
					case EXCEPTION:
						// not available in enter advice
						throw new RuntimeException("exception value not available");
					case DECLARING_CLASS:
						// the owner is the first param
						builder.varInsn(Opcodes.ALOAD, 1);
						natural = classType;
						break;
				
				}
				emitCastIfNeeded(builder, parameter, natural);
			}
			emitAdviceCall(builder, advice, firstFree, enterMethodName(method));
		}
	}

	/**
	 * Wraps body in a catch-all block. The state flag named recordingProperty is set before the
	 * block and cleared after it, whether the advice returned or threw.
	 */
	private void emitGuardedCall(final MethodBuilder builder, final TelemetryMethod method, final int firstFree, final String recordingProperty, final Runnable body) {
		final Label2 tryStart = new Label2();
		final Label2 tryEnd = new Label2();
		final Label2 catchStart = new Label2();
		String hasRecordingProperty = getRecordingMethodName(method);
		// When the probe's boolean field of that name is false, the advice is skipped, but the
		// flag is still cleared at tryEnd.
		if (hasRecordingProperty.length() > 0) {
			builder.varInsn(Opcodes.ALOAD, 0);
			builder.fieldInsn(Opcodes.GETFIELD, targetName, hasRecordingProperty, "Z");
			builder.jumpInsn(Opcodes.IFEQ, tryEnd);
		}
		emitRecordingFlag(builder, firstFree, recordingProperty, true);
		builder.mark(tryStart);
		body.run();
		builder.jumpInsn(Opcodes.GOTO, tryEnd);
		builder.mark(catchStart);
		// A null type catches every Throwable thrown by the argument pushes, the advice call or
		// the state update. The handler passes it to handleCustomThrowable and then falls through
		// to clearing the flag.
		builder.tryCatchBlock(tryStart, catchStart, catchStart, null);
		builder.methodInsn(Opcodes.INVOKESTATIC, CalleeGenerator.PROBE_CLASS_NAME, "handleCustomThrowable", "(Ljava/lang/Throwable;)V", false);
		builder.mark(tryEnd);
		emitRecordingFlag(builder, firstFree, recordingProperty, false);
	}

	private void emitRecordingFlag(final MethodBuilder builder, final int firstFree, final String recordingProperty, final boolean flag) {
		if (recordingProperty != null) {
			builder.varInsn(Opcodes.ALOAD, firstFree);
			builder.ldc(Boolean.valueOf(flag));
			builder.fieldInsn(Opcodes.PUTFIELD, stateClassName, recordingProperty, "Z");
		}
	}

	/**
	 * Name of the probe's boolean field that gates the advice. The empty string means no gate, so
	 * the advice always runs.
	 */
	private String getRecordingMethodName(final TelemetryMethod method) {
		if (method.hasPayloadReturn()) {
			return "payloadRecording";
		} else if (method.hasSplitPayload()) {
			return "payloadSplitRecording";
		} else if (method.isSplit()) {
			return "splitRecording";
		} else {
			return "";
		}
	}

	/**
	 * Position arguments are local indices, with -1 meaning absent: a missing return value or
	 * throwable is passed as null. THIS without an instance local falls back to the recorded d0,
	 * or fails during generation.
	 */
	private void emitExitArguments(final MethodBuilder builder, final Advice advice, final TelemetryMethod method, final SlotInfo entrySlot, final int firstFree, final int returnPos, final int throwablePos, final int ownerPos, final int instancePos) {
		if (advice != null) {
			for (final InterceptionParameter parameter : advice.getParameters()) {
				Type natural = null;
				switch (parameter.getSource()) {
					case CONTEXT:
						builder.varInsn(Opcodes.ALOAD, firstFree);
						break;
					case PARAMETER:
						builder.varInsn(Opcodes.ALOAD, firstFree + 1);
						natural = TelemetryMethod.erasePayloadType(parameter.getType());

						// Example: with usesThis, parameter order 0 reads d1, because d0 holds the
						// instance.
						final int paramOffset = method.isUsesThis() ? 1 : 0;
						builder.fieldInsn(Opcodes.GETFIELD, entrySlot.entryType, "d" + (parameter.getOrder() + paramOffset), natural.getDescriptor());
						break;
					case RETURN:
						if (returnPos == -1) {
							builder.insn(Opcodes.ACONST_NULL);
						} else {
							builder.varInsn(Opcodes.ALOAD, returnPos);
						}
						natural = objectType;
						break;
					case THIS:
						if (instancePos > -1) {
							builder.varInsn(Opcodes.ALOAD, instancePos);
						} else if (method.isUsesThis()) {
							builder.varInsn(Opcodes.ALOAD, firstFree + 1);
							builder.fieldInsn(Opcodes.GETFIELD, entrySlot.entryType, "d0", "Ljava/lang/Object;");
						} else {
							throw new RuntimeException("this value is not in stack");
						}
						natural = objectType;
						break;
					case EXCEPTION:
						if (throwablePos == -1) {
							builder.insn(Opcodes.ACONST_NULL);
						} else {
							builder.varInsn(Opcodes.ALOAD, throwablePos);
						}
						natural = throwableType;
						break;
					case DECLARING_CLASS:
						builder.varInsn(Opcodes.ALOAD, ownerPos);
						natural = classType;
						break;
				}
				emitCastIfNeeded(builder, parameter, natural);
			}

			emitAdviceCall(builder, advice, firstFree, updatePayloadName);
		}
	}

	private static void emitCastIfNeeded(final MethodBuilder builder, final InterceptionParameter parameter, final Type natural) {
		// No cast for CONTEXT, whose natural type stays null, or when the declared type equals the
		// type that was loaded.
		if (natural != null && parameter.getType() != null && !natural.equals(parameter.getType())) {
			builder.typeInsn(Opcodes.CHECKCAST, parameter.getType().getInternalName());
		}
	}

	/**
	 * State method that receives the enter advice result: a split variant for split methods,
	 * otherwise the same updatePayload used on exit.
	 */
	private static String enterMethodName(final TelemetryMethod method) {
		if (method.isSplit()) {
			if (method.hasSplitPayload()) {
				return "enterSplitPayload";
			} else {
				return "enterSplit";
			}
		} else {
			return updatePayloadName;
		}
	}

	/**
	 * Invokes the static advice method in the plan's class and routes its result. A String or
	 * TimingPayload result goes to the state's update method, with SWAP placing the state beneath
	 * the value. Any other non-void result is dropped, using POP2 for long and double.
	 */
	private void emitAdviceCall(final MethodBuilder builder, final Advice advice, final int firstFree, final String updateMethod) {
		final String desc = advice.getMethod().getDescriptor();
		builder.methodInsn(Opcodes.INVOKESTATIC, plan.getClassName(), advice.getMethod().getName(), desc, false);
		if (desc.endsWith(stringDesc)) {
			builder.varInsn(Opcodes.ALOAD, firstFree);
			builder.insn(Opcodes.SWAP);
			builder.methodInsn(Opcodes.INVOKEVIRTUAL, holderType, updateMethod, "(" + stringDesc + ")V", false);
		} else if (desc.endsWith(payloadDesc)) {
			builder.varInsn(Opcodes.ALOAD, firstFree);
			builder.insn(Opcodes.SWAP);
			builder.methodInsn(Opcodes.INVOKEVIRTUAL, holderType, updateMethod, "(" + payloadDesc + ")V", false);
		} else if (!desc.endsWith("V")) {
			if (Type.getReturnType(desc).getSize() == 2) {
				builder.insn(Opcodes.POP2);
			} else {
				builder.insn(Opcodes.POP);
			}
		}
	}
	
    /**
     * Emits getUnrecordedCreationText(Object) only when the plan names a static (Object)String
     * method. It returns that method's result, or the fixed fallback text when the result is null
     * or the call throws, after handing the throwable to handleCustomThrowable.
     */
    private void addCreationTextMethod(final ClassBuilder classBuilder) {
    	if (plan.getNameMethod() != null) {
			final MethodBuilder builder = classBuilder.addMethod(Opcodes.ACC_PUBLIC, "getUnrecordedCreationText", objectToStringDesc, null, null);
			builder.startCode();
			final Label2 tryStart = new Label2();
			final Label2 noRecordedState = new Label2();
			final Label2 throwableState = new Label2();
			builder.mark(tryStart);
			// text = the plan's name method applied to the object
			builder.varInsn(Opcodes.ALOAD, 1);
			builder.methodInsn(Opcodes.INVOKESTATIC, plan.getClassName(), plan.getNameMethod(), objectToStringDesc, false);
			builder.insn(Opcodes.DUP);
			// Kept in local 2 so the value can be tested for null and still be returned.
			builder.varInsn(Opcodes.ASTORE, 2);
			builder.jumpInsn(Opcodes.IFNULL, noRecordedState);
			builder.varInsn(Opcodes.ALOAD, 2);
			builder.insn(Opcodes.ARETURN);
			builder.mark(throwableState);
			builder.tryCatchBlock(tryStart, throwableState, throwableState, null);
			builder.methodInsn(Opcodes.INVOKESTATIC, CalleeGenerator.PROBE_CLASS_NAME, "handleCustomThrowable", "(Ljava/lang/Throwable;)V", false);
			builder.mark(noRecordedState);
			builder.ldc("<no creation info available>");
			builder.insn(Opcodes.ARETURN);
			builder.maxs(0, 0);
			builder.end();
		} 
    }
}
