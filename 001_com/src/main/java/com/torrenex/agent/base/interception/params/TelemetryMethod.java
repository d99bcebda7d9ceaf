/*
 * Checks one trace-annotated method and builds its interception definition and advice layout. The
 * constructor checks the return kind against the deferred, payload and constructor settings,
 * registers the method as advice for its own phase, and derives the hooked method's parameter
 * types. Further advice may be added with addAdvice before finish is called once. finish gathers
 * the target parameters that any advice reads, maps them to compact positions, builds the advice
 * descriptor and stack size, and sets the definition flags. The method descriptor, stack size and
 * body flags are only meaningful after finish.
 */
package com.torrenex.agent.base.interception.params;

import org.objectweb.asm.Type;
import com.torrenex.agent.base.annotations.Profiler;
import com.torrenex.agent.base.annotations.TimingPayload;
import com.torrenex.agent.base.annotations.param.Index;
import com.torrenex.agent.base.annotations.trace.EventType;
import com.torrenex.agent.base.annotations.trace.Intercepted;
import com.torrenex.agent.base.annotations.trace.MethodTrace;
import com.torrenex.agent.base.advice.AdviceGenerator;
import com.torrenex.agent.base.instrument.probes.annotation.AnnotationCallback.ProbeMethod;
import com.torrenex.agent.base.instrument.probes.annotation.TypeDescriptors;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.primitive.ParameterTracker;
import com.torrenex.agent.base.util.collections.primitive.ParameterTrackerBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates the descriptor for a method that is annotated with one of the
 * supported annotation types.
 */
public class TelemetryMethod {
	private static final Type PAYLOAD_TYPE = Type.getType(TimingPayload.class);
	private static final Type STRING_TYPE = Type.getType(String.class);
	private final InterceptionDefinition descriptor;
	private final AnnotationInfo annotationInfo;
	private boolean usesThis;
	private boolean usesParameters;
	private boolean thisInConstructor;
	private boolean constructor;
	/**
	 * Filled by finish: first Object when a non-enter advice reads this, then every collected
	 * parameter type when a non-enter advice reads a parameter.
	 */
	private List<Type> extraParams = new ArrayList<>();
	private Advice enterAdvice;
	private Advice returnAdvice;
	private Advice exceptionAdvice;
	private String methodDescriptor;
	/**
	 * 3 plus the size of each collected advice parameter, where long and double count 2; for
	 * example, collected (int, long) gives 6.
	 */
	private int stackSize;
	private final ReturnKind returnKind;
	private final boolean recordsExit;
	/**
	 * Argument types of the hooked method as listed in the hook, indexed by parameter position;
	 * used by finish and sizeOfFirstParams.
	 */
	private final Type[] paramTypes;

	TelemetryMethod(ProbeMethod method, AnnotationInfo annotationInfo, int index) throws DefinitionException {
		this.annotationInfo = annotationInfo;
		// annotationInfo must be assigned first because classifyReturn uses it for its error
		// message.
		this.returnKind = classifyReturn(method);
		this.recordsExit = annotationInfo.isPayloadsAllowed() || annotationInfo.getPhase() == EventType.EXCEPTION
				|| annotationInfo.getPhase() == EventType.EXIT;
		this.constructor = annotationInfo.getHook().methodName().equals(Advice.CONSTRUCTOR_NAME);
		// A constructor hook allows neither deferred splitting nor a non-void return.
		if (constructor) {
			if (annotationInfo.isDeferred()) {
				throw new DefinitionException("a constructor injection cannot split the call tree.");
			}
			if (returnKind != ReturnKind.VOID) {
				throw new DefinitionException("a constructor injection cannot record payloads.");
			}
		}
		// A deferred method must return a value: String or TimingPayload when it has payloads,
		// only String when it has none.
		if (annotationInfo.isDeferred()) {
			if (returnKind == ReturnKind.VOID) {
				if (annotationInfo.hasPayload()) {
					throw new DefinitionException("a split method with payloads must return a String or a " + TimingPayload.class.getSimpleName());
				}
				throw new DefinitionException("a split method without payloads must return a String");
			} else if (returnKind == ReturnKind.PAYLOAD) {
				if (!annotationInfo.hasPayload()) {
					throw new DefinitionException("a split method without payloads must return a String");
				}
			}
		} else if (annotationInfo.hasPayload()) {
			if (returnKind == ReturnKind.VOID) {
				throw new DefinitionException("a payload method must return a String or a " + TimingPayload.class.getSimpleName());
			} else if (annotationInfo.getPhase() != EventType.ENTER) {
				if (returnKind == ReturnKind.PAYLOAD) {
					throw new DefinitionException("you can only return a " + TimingPayload.class.getSimpleName() + " in a method with "
							+ DefinitionException.describeEnum(EventType.ENTER) + ". To set the name of an enhanced payload at "
							+ DefinitionException.describeEnum(annotationInfo.getPhase()) + " use " + Profiler.class.getSimpleName()
							+ ".createPayloadWithDeferredName() in " + DefinitionException.describeEnum(EventType.ENTER) + " and add an "
							+ MethodTrace.class.getSimpleName() + " with " + DefinitionException.describeEnum(annotationInfo.getPhase())
							+ " that returns a String.");
				}
			}
		} else if (returnKind != ReturnKind.VOID) {
			throw new DefinitionException("a method annotated with " + Intercepted.class.getSimpleName() + " must return void");
		}
		// The annotated method itself becomes the first advice, placed by its phase.
		this.addAdvice(method, annotationInfo.getPhase());
		// An empty hook class name becomes null, which also keeps the value 16 out of the initial
		// flags.
		String hookClassName = annotationInfo.getHook().className().length() == 0 ? null : annotationInfo.getHook().className();
		// Constructors are described with a void return, whatever returnType the hook declares.
		String returnType = constructor ? "void" : annotationInfo.getHook().returnType();
		String paramDescriptor = TypeDescriptors.methodDescriptor(annotationInfo.getHook().parameterTypes(), returnType);
		this.paramTypes = Type.getArgumentTypes(paramDescriptor);
		this.descriptor = new InterceptionDefinition(hookClassName, annotationInfo.getHook().methodName(), paramDescriptor,
				annotationInfo.getHook().required() && hookClassName != null ? 16 : 0);
		// The index from InstrumentedClass keeps target names distinct, for example target1 and
		// target2.
		this.descriptor.setTargetMethodName("target" + index);
	}

	public Advice getEnterAdvice() {
		return this.enterAdvice;
	}

	public Advice getReturnAdvice() {
		return this.returnAdvice;
	}

	public Advice getExceptionAdvice() {
		return this.exceptionAdvice;
	}

	public String getMethodDescriptor() {
		return this.methodDescriptor;
	}

	public int getStackSize() {
		return this.stackSize;
	}

	public void finish() throws DefinitionException {
		// Indices read by any of the three advices are gathered and sorted, then each parameter
		// gets its position in that array; for example, indices 3 and 1 sort to [1, 3], so index 3
		// gets order 1.
		ParameterTrackerBase tracker = new ParameterTracker();
		collectParameters(this.enterAdvice, tracker);
		collectParameters(this.returnAdvice, tracker);
		collectParameters(this.exceptionAdvice, tracker);
		int[] indexes = tracker.toArray();
		Arrays.sort(indexes);
		remapParameters(this.enterAdvice, indexes);
		remapParameters(this.returnAdvice, indexes);
		remapParameters(this.exceptionAdvice, indexes);
		List<Type> adviceParams = new ArrayList<Type>();
		for (int i : indexes) {
			// Arrays and objects are widened to Object; for example, a String parameter appears as
			// Ljava/lang/Object; in the descriptor.
			adviceParams.add(erasePayloadType(paramTypes[i]));
		}
		// The descriptor always starts with Class and Object and returns void; for example,
		// collected (int, String) gives (Ljava/lang/Class;Ljava/lang/Object;ILjava/lang/Object;)V
		// with stack size 3 + 1 + 1 = 5.
		StringBuilder descriptorString = new StringBuilder("(Ljava/lang/Class;Ljava/lang/Object;");
		this.stackSize = 3;
		for (Type param : adviceParams) {
			descriptorString.append(param.getDescriptor());
			stackSize += param.getSize();
		}
		descriptorString.append(")V");
		this.methodDescriptor = descriptorString.toString();
		// usesThis and usesParameters are set by collectParameters, so this must come after the
		// collection step.
		if (this.usesThis) {
			this.extraParams.add(AdviceGenerator.objectType);
		}
		if (this.usesParameters) {
			this.extraParams.addAll(adviceParams);
		}
		descriptor.setEnterParameterIndices(indexes);
		int flags = descriptor.getFlags();
		if (this.thisInConstructor) {
			flags = flags | 0x10000;
		}
		// Set when no return advice exists or when the return advice has no return-value
		// parameter.
		if (this.returnAdvice == null || this.returnAdvice.getReturnType() == null) {
			flags = flags | 0x100;
		}
		// The body-absence bits are set only for void, injectable methods; otherwise hasEnterBody,
		// hasReturnBody and hasExceptionBody report a body unless the initial flags already
		// carried that bit.
		if (this.returnKind == ReturnKind.VOID && isInjectable()) {
			// no enter body
			if (this.enterAdvice == null && this.extraParams.isEmpty()) {
				// Even without enter advice, the enter body is kept when extraParams is non-empty.
				flags = flags | 0x400;
			}
			// no return body
			if (this.returnAdvice == null) {
				flags = flags | 0x800;
			}
			// no exception body
			if (this.exceptionAdvice == null) {
				flags = flags | 0x1000;
			}
		}
		descriptor.setFlags(flags);
	}

	/**
	 * Adds each parameter index that an advice reads. Reading a parameter outside the enter advice
	 * sets usesParameters and is refused for constructors. Reading this outside the enter advice
	 * sets thisInConstructor for constructors and usesThis otherwise. The advice is compared by
	 * identity with enterAdvice.
	 */
	private void collectParameters(Advice advice, ParameterTrackerBase tracker) throws DefinitionException {
		if (advice != null) {
			for (InterceptionParameter param : advice.getParameters()) {
				ParameterSource source = param.getSource();
				if (source == ParameterSource.PARAMETER) {
					tracker.add(param.getIndex());
					if (advice != this.enterAdvice) {
						if (this.constructor) {
							throw new DefinitionException(
									"a constructor injection can use " + Index.class.getSimpleName() + " only for " + EventType.ENTER.name());
						}
						this.usesParameters = true;
					}
				} else if (advice != this.enterAdvice && source == ParameterSource.THIS) {
					if (this.constructor) {
						this.thisInConstructor = true;
					} else {
						this.usesThis = true;
					}
				}
			}
		}
	}

	/**
	 * Every index searched for was added by collectParameters over the same advices, so
	 * binarySearch finds it in the sorted array.
	 */
	private void remapParameters(Advice advice, int[] indexes) {
		if (advice != null) {
			for (InterceptionParameter param : advice.getParameters()) {
				if (param.getSource() == ParameterSource.PARAMETER) {
					param.setOrder(Arrays.binarySearch(indexes, param.getIndex()));
				}
			}
		}
	}

	/**
	 * Puts an advice into its slot and refuses one that is already filled. EXIT fills both the
	 * return and exception slots from the same method. Constructors accept only ENTER and RETURN,
	 * and any other type is ignored.
	 */
	public void addAdvice(ProbeMethod method, EventType type) throws DefinitionException {
		switch (type) {
		case ENTER:
			if (this.enterAdvice != null) {
				throw new DefinitionException("a method for type " + DefinitionException.describeEnum(EventType.ENTER) + " has already been defined");
			}
			this.enterAdvice = new Advice(annotationInfo, EventType.ENTER, EventType.ENTER, method);
			break;
		case RETURN:
			requireNoReturnAdvice();
			this.returnAdvice = new Advice(annotationInfo, EventType.RETURN, EventType.RETURN, method);
			break;
		case EXCEPTION:
			requireNotConstructor();
			requireNoExceptionAdvice();
			this.exceptionAdvice = new Advice(annotationInfo, EventType.EXCEPTION, EventType.EXCEPTION, method);
			break;
		case EXIT:
			requireNotConstructor();
			requireNoReturnAdvice();
			requireNoExceptionAdvice();
			this.returnAdvice = new Advice(annotationInfo, EventType.RETURN, EventType.EXIT, method);
			this.exceptionAdvice = new Advice(annotationInfo, EventType.EXCEPTION, EventType.EXIT, method);
			break;
		default:
			break;
		}
	}

	private void requireNotConstructor() throws DefinitionException {
		if (this.constructor) {
			throw new DefinitionException("constructor injection can only be done for " + DefinitionException.describeEnum(EventType.ENTER)
					+ " and " + DefinitionException.describeEnum(EventType.RETURN));
		}
	}

	private void requireNoReturnAdvice() throws DefinitionException {
		if (this.returnAdvice != null) {
			throw new DefinitionException("a method for type " + DefinitionException.describeEnum(EventType.EXIT) + " or "
					+ DefinitionException.describeEnum(EventType.RETURN) + " has already been defined");
		}
	}

	private void requireNoExceptionAdvice() throws DefinitionException {
		if (this.exceptionAdvice != null) {
			throw new DefinitionException("a method for type " + DefinitionException.describeEnum(EventType.EXIT) + " or "
					+ DefinitionException.describeEnum(EventType.EXCEPTION) + " has already been defined");
		}
	}

	private ReturnKind classifyReturn(ProbeMethod method) throws DefinitionException {
		Type returnType = method.getReturnType();
		// Any return type other than TimingPayload, String or void is rejected.
		if (returnType.equals(PAYLOAD_TYPE)) {
			return ReturnKind.PAYLOAD;
		}
		if (returnType.equals(STRING_TYPE)) {
			return ReturnKind.STRING;
		}
		if (returnType.equals(Type.VOID_TYPE)) {
			return ReturnKind.VOID;
		}
		throw new DefinitionException("A method annotated with " + annotationInfo.getAnnotationName() + " can only return String, "
				+ TimingPayload.class.getSimpleName() + " or void.");
	}

	public enum ReturnKind {
		STRING, PAYLOAD, VOID,
	}

	public InterceptionDefinition getDescriptor() {
		return this.descriptor;
	}

	public boolean hasEnterBody() {
		return (descriptor.getFlags() & 0x400) == 0;
	}

	public boolean hasReturnBody() {
		return (descriptor.getFlags() & 0x800) == 0;
	}

	public boolean hasExceptionBody() {
		return (descriptor.getFlags() & 0x1000) == 0;
	}

	public boolean isUsesThis() {
		return this.usesThis;
	}

	public boolean isThisInConstructor() {
		return this.thisInConstructor;
	}

	/**
	 * A deferred method never counts here, even with a non-void return.
	 */
	public boolean hasPayloadReturn() {
		return !isSplit() && this.returnKind != ReturnKind.VOID;
	}

	public ReturnKind getReturnKind() {
		return returnKind;
	}

	public boolean isSplit() {
		return this.annotationInfo.isDeferred();
	}

	public boolean hasSplitPayload() {
		return isSplit() && this.annotationInfo.hasPayload();
	}

	public boolean isInjectable() {
		// True for constructor hooks, or when the annotation's split-call flag is set.
		return this.constructor || this.annotationInfo.isSplitCall();
	}

	public boolean isRecordingExit() {
		return recordsExit;
	}

	public List<Type> getExtraParams() {
		return extraParams;
	}

	private static boolean isReferenceType(Type parameterType) {
		int sort = parameterType.getSort();
		// array or object sort
		return sort == Type.ARRAY || sort == Type.OBJECT;
	}

	public static Type erasePayloadType(Type parameterType) {
		// Arrays and objects become Object; primitive types are returned unchanged.
		if (isReferenceType(parameterType)) {
			return AdviceGenerator.objectType;
		}
		return parameterType;
	}

	/**
	 * Uses the same base of 3 as stackSize plus the sizes of the first count hooked parameters;
	 * for example, (long, int) with count 2 gives 6. count must not exceed paramTypes.length.
	 */
	public int sizeOfFirstParams(int count) {
		int size = 3;
		for (int i = 0; i < count; i++) {
			size += paramTypes[i].getSize();
		}
		return size;
	}

}
