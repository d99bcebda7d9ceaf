/*
 * Stand-in for the native JVMTI library of the agent, which is not in the tree and can't be had.
 * It implements each native method that the agent's Java classes declare with a plain body and does
 * no profiling: calls are accepted and dropped, timestamps (also that of a filled thread sample) come
 * from the monotonic clock, thread contexts are made per thread through ThreadContext.of, a package
 * the agent registers is opened to it, the class filter includes every class, a heap dump is written
 * as HPROF through the VM's diagnostic bean, lists are empty and other values zero or null. Each is
 * exported under its long JNI name (with the argument signature), which the VM finds for overloaded
 * and plain natives alike.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

static jlong now_nanos(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* A new context holding the thread's id; the Java side caches it per thread. */
static jobject thread_context(JNIEnv *env, jobject thread) {
	jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
	jlong id = (*env)->CallLongMethod(env, thread, (*env)->GetMethodID(env, threadClass, "getId", "()J"));
	jclass contextClass = (*env)->FindClass(env, "com/torrenex/agent/base/ThreadContext");
	jmethodID of = (*env)->GetStaticMethodID(env, contextClass, "of", "(J)Lcom/torrenex/agent/base/ThreadContext;");
	return (*env)->CallStaticObjectMethod(env, contextClass, of, id);
}

static jobjectArray empty_array(JNIEnv *env, const char *elementClass) {
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, elementClass), NULL);
}

/* Defines the class from its bytes in the given loader, as the Java fallback does. */
static jclass define_class(JNIEnv *env, jstring name, jbyteArray data, jobject loader) {
	char internal[1024];
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	strncpy(internal, chars, sizeof internal - 1);
	internal[sizeof internal - 1] = 0;
	(*env)->ReleaseStringUTFChars(env, name, chars);
	for (char *c = internal; *c; c++) {
		if (*c == '.') {
			*c = '/';
		}
	}
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	jclass result = (*env)->DefineClass(env, internal, loader, bytes, length);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return result;
}

/* com.torrenex.agent.callee.JvmtiCallee */
JNIEXPORT void JNICALL Java_com_torrenex_agent_callee_JvmtiCallee_setFilters___3Ljava_lang_String_2Z_3Ljava_lang_String_2Z(JNIEnv *env, jclass cls, jobjectArray p0, jboolean p1, jobjectArray p2, jboolean p3) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_callee_JvmtiCallee_record__JZZ_3B(JNIEnv *env, jclass cls, jlong p0, jboolean p1, jboolean p2, jbyteArray p3) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_callee_JvmtiCallee_associateThread__Ljava_lang_Thread_2ZLcom_torrenex_agent_callee_JvmtiCallee_00024JvmtiThreadManager_2(JNIEnv *env, jclass cls, jobject p0, jboolean p1, jobject p2) {}
JNIEXPORT jlong JNICALL Java_com_torrenex_agent_callee_JvmtiCallee_createInterceptionMethodId__Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring p0) { return 0; }
JNIEXPORT void JNICALL Java_com_torrenex_agent_callee_JvmtiCallee_addNetioClass__Ljava_lang_String_2_3Ljava_lang_String_2_3Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring p0, jobjectArray p1, jobjectArray p2) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_callee_JvmtiCallee_debugOut0__IILjava_lang_String_2(JNIEnv *env, jclass cls, jint p0, jint p1, jstring p2) {}

/* com.torrenex.agent.base.AgentBootstrap */
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_a__Ljava_lang_Class_2Ljava_lang_String_2I(JNIEnv *env, jclass cls, jclass p0, jstring p1, jint p2) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_a__Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_String_2I(JNIEnv *env, jclass cls, jclass p0, jstring p1, jstring p2, jint p3) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_a__Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring p0) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_a__Ljava_lang_Thread_2Ljava_lang_String_2(JNIEnv *env, jclass cls, jobject p0, jstring p1) {}
JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_AgentBootstrap_a__(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_a___3Ljava_lang_String_2(JNIEnv *env, jclass cls, jobjectArray p0) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_a__I(JNIEnv *env, jclass cls, jint p0) {}
JNIEXPORT jint JNICALL Java_com_torrenex_agent_base_AgentBootstrap_b__(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jlong JNICALL Java_com_torrenex_agent_base_AgentBootstrap_c__(JNIEnv *env, jclass cls) { return now_nanos(); }
JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_AgentBootstrap_d__(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jlong JNICALL Java_com_torrenex_agent_base_AgentBootstrap_e__(JNIEnv *env, jclass cls) { return now_nanos(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_a__Ljava_lang_Object_2ILjava_lang_String_2(JNIEnv *env, jclass cls, jobject p0, jint p1, jstring p2) {}
JNIEXPORT jlong JNICALL Java_com_torrenex_agent_base_AgentBootstrap_a__Ljava_lang_Object_2Z(JNIEnv *env, jclass cls, jobject p0, jboolean p1) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_AgentBootstrap_f__(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_a__Z(JNIEnv *env, jclass cls, jboolean p0) {}
JNIEXPORT jobjectArray JNICALL Java_com_torrenex_agent_base_AgentBootstrap_g__(JNIEnv *env, jclass cls) { return empty_array(env, "com/torrenex/agent/base/ThreadContext"); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_a__Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring p0, jstring p1) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_b__Z(JNIEnv *env, jclass cls, jboolean p0) {}
JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_AgentBootstrap_c__Z(JNIEnv *env, jclass cls, jboolean p0) { return 0; }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_b__Ljava_lang_Object_2I(JNIEnv *env, jclass cls, jobject p0, jint p1) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_d__I(JNIEnv *env, jclass cls, jint p0) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBootstrap_w__(JNIEnv *env, jclass cls) {}
JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_AgentBootstrap_x__(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_torrenex_agent_base_AgentBootstrap_y__(JNIEnv *env, jclass cls) { return 0; }
/* The agent jar: torrenex.jar in the setting torrenex.home, which the agent sets to the jar's directory; null without it. */
JNIEXPORT jstring JNICALL Java_com_torrenex_agent_base_AgentBootstrap_z__(JNIEnv *env, jclass cls) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring home = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "torrenex.home"));
	if (home == NULL) {
		return NULL;
	}
	char path[4096];
	const char *chars = (*env)->GetStringUTFChars(env, home, NULL);
	snprintf(path, sizeof path, "%s/torrenex.jar", chars);
	(*env)->ReleaseStringUTFChars(env, home, chars);
	return (*env)->NewStringUTF(env, path);
}

/* com.torrenex.agent.base.AgentBridge2 */
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBridge2_a__Z(JNIEnv *env, jclass cls, jboolean p0) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBridge2_b__Z(JNIEnv *env, jclass cls, jboolean p0) {}

/* com.torrenex.agent.base.CallAgent */
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_CallAgent_a__IJ(JNIEnv *env, jclass cls, jint p0, jlong p1) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_CallAgent_a__ISZJZS(JNIEnv *env, jclass cls, jint p0, jshort p1, jboolean p2, jlong p3, jboolean p4, jshort p5) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_CallAgent_a__ISJ(JNIEnv *env, jclass cls, jint p0, jshort p1, jlong p2) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_CallAgent_b__IJ(JNIEnv *env, jclass cls, jint p0, jlong p1) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_CallAgent_c__IJ(JNIEnv *env, jclass cls, jint p0, jlong p1) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_CallAgent_d__IJ(JNIEnv *env, jclass cls, jint p0, jlong p1) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_CallAgent_a__ISZJZ(JNIEnv *env, jclass cls, jint p0, jshort p1, jboolean p2, jlong p3, jboolean p4) {}
JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_CallAgent_a__ZJ(JNIEnv *env, jclass cls, jboolean p0, jlong p1) { return 0; }

/* com.torrenex.agent.base.HeapDumper */
/* Writes an HPROF dump to the file through the VM's diagnostic bean; true once written, else the bean's exception is thrown. */
JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_HeapDumper_b__Ljava_lang_String_2Z(JNIEnv *env, jclass cls, jstring p0, jboolean p1) {
	jclass factory = (*env)->FindClass(env, "java/lang/management/ManagementFactory");
	jclass beanClass = (*env)->FindClass(env, "com/sun/management/HotSpotDiagnosticMXBean");
	jmethodID getBean = (*env)->GetStaticMethodID(env, factory, "getPlatformMXBean", "(Ljava/lang/Class;)Ljava/lang/management/PlatformManagedObject;");
	jobject bean = (*env)->CallStaticObjectMethod(env, factory, getBean, beanClass);
	(*env)->CallVoidMethod(env, bean, (*env)->GetMethodID(env, beanClass, "dumpHeap", "(Ljava/lang/String;Z)V"), p0, p1);
	return !(*env)->ExceptionCheck(env);
}

/* com.torrenex.agent.base.LockTracker */
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_LockTracker_a__Ljava_lang_Thread_2Ljava_lang_Object_2(JNIEnv *env, jclass cls, jobject p0, jobject p1) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_LockTracker_a__Ljava_lang_Object_2(JNIEnv *env, jclass cls, jobject p0) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_LockTracker_b__(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_LockTracker_a__Z(JNIEnv *env, jclass cls, jboolean p0) {}

/* com.torrenex.agent.base.NativeAgentMethods */
JNIEXPORT jint JNICALL Java_com_torrenex_agent_base_NativeAgentMethods_register0__Ljava_lang_Class_2I(JNIEnv *env, jclass cls, jclass p0, jint p1) { return 0; }

/* com.torrenex.agent.base.ProbeDispatcher */
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProbeDispatcher_a___3Lcom_torrenex_agent_base_ProbeDispatcher_00024Probe_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_Class_2Ljava_lang_reflect_Method_2(JNIEnv *env, jclass cls, jobjectArray p0, jobject p1, jobject p2, jobject p3, jobject p4, jobject p5, jclass p6, jobject p7) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProbeDispatcher_a__Ljava_lang_reflect_Method_2Lcom_torrenex_agent_base_util_Utf8KeyMap_2Lcom_torrenex_agent_base_util_Utf8KeyMap_2Lcom_torrenex_agent_base_util_Utf8KeyMap_2Ljava_nio_ByteBuffer_2ILjava_lang_reflect_Method_2(JNIEnv *env, jclass cls, jobject p0, jobject p1, jobject p2, jobject p3, jobject p4, jint p5, jobject p6) {}

/* com.torrenex.agent.base.ProbeDispatcher2 */
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProbeDispatcher2_a__Z_3Lcom_torrenex_agent_base_util_InterceptionDefinition_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_Class_2Ljava_lang_reflect_Method_2Ljava_lang_reflect_Method_2Ljava_lang_reflect_Method_2(JNIEnv *env, jclass cls, jboolean p0, jobjectArray p1, jobject p2, jobject p3, jobject p4, jobject p5, jobject p6, jobject p7, jobject p8, jobject p9, jobject p10, jobject p11, jobject p12, jobject p13, jobject p14, jobject p15, jclass p16, jobject p17, jobject p18, jobject p19) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProbeDispatcher2_a__Ljava_lang_reflect_Method_2Lcom_torrenex_agent_base_util_Utf8KeyMap_2Ljava_nio_ByteBuffer_2ILjava_lang_reflect_Method_2(JNIEnv *env, jclass cls, jobject p0, jobject p1, jobject p2, jint p3, jobject p4) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProbeDispatcher2_a__Ljava_lang_ClassLoader_2(JNIEnv *env, jclass cls, jobject p0) {}

/* com.torrenex.agent.base.ProfilerController */
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_b__ZZ(JNIEnv *env, jclass cls, jboolean p0, jboolean p1) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_o__(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_f__Z(JNIEnv *env, jclass cls, jboolean p0) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_p__(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_q__(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_a__ZZZZZZZZ(JNIEnv *env, jclass cls, jboolean p0, jboolean p1, jboolean p2, jboolean p3, jboolean p4, jboolean p5, jboolean p6, jboolean p7) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_x__(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_a___3BLjava_lang_Object_2(JNIEnv *env, jclass cls, jbyteArray p0, jobject p1) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_b__IZZ(JNIEnv *env, jclass cls, jint p0, jboolean p1, jboolean p2) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_v__(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_r__(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_s__(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_b__II(JNIEnv *env, jclass cls, jint p0, jint p1) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_w__(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_t__(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_u__(JNIEnv *env, jclass cls) {}

/* com.torrenex.agent.base.ThreadContext */
JNIEXPORT jobject JNICALL Java_com_torrenex_agent_base_ThreadContext_a__Ljava_lang_Thread_2(JNIEnv *env, jclass cls, jobject p0) { return thread_context(env, p0); }

/* com.torrenex.agent.base.util.InstrumentRegistry */
/* register: opens the named package of the class's module, so the agent may reach into it by reflection */
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_util_InstrumentRegistry_e__Ljava_lang_Class_2Ljava_lang_String_2(JNIEnv *env, jclass cls, jclass p0, jstring p1) {
	jobject module = (*env)->CallObjectMethod(env, p0, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"), "getModule", "()Ljava/lang/Module;"));
	jmethodID addOpens = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Module"), "implAddOpens", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, module, addOpens, p1);
}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_util_InstrumentRegistry_f__Ljava_lang_Class_2Ljava_lang_String_2(JNIEnv *env, jclass cls, jclass p0, jstring p1) {}

/* com.torrenex.agent.base.util.NativeLoader */
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_util_NativeLoader_b__(JNIEnv *env, jclass cls) {}

/* com.torrenex.agent.base.util.log.Log */
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_util_log_Log_a__Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring p0) {}
JNIEXPORT jint JNICALL Java_com_torrenex_agent_base_util_log_Log_b__(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_torrenex_agent_base_util_log_Log_c__(JNIEnv *env, jclass cls) { return 0; }

/* com.torrenex.agent.base.telemetry.SamplingThread */
JNIEXPORT jlong JNICALL Java_com_torrenex_agent_base_telemetry_SamplingThread_a__JJ_3J_3J_3J_3Ljava_lang_Object_2(JNIEnv *env, jclass cls, jlong p0, jlong p1, jlongArray p2, jlongArray p3, jlongArray p4, jobjectArray p5) { return 0; }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_telemetry_SamplingThread_a___3Ljava_lang_String_2_3I_3JJI(JNIEnv *env, jclass cls, jobjectArray p0, jintArray p1, jlongArray p2, jlong p3, jint p4) {}
JNIEXPORT jlong JNICALL Java_com_torrenex_agent_base_telemetry_SamplingThread_a__(JNIEnv *env, jclass cls) { return now_nanos(); }
JNIEXPORT jlong JNICALL Java_com_torrenex_agent_base_telemetry_SamplingThread_b__(JNIEnv *env, jclass cls) { return now_nanos(); }

/* com.torrenex.agent.base.payload.ClassFilterCache */
JNIEXPORT jbyte JNICALL Java_com_torrenex_agent_base_payload_ClassFilterCache_classify__Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring p0) { return 1; }

/* com.torrenex.agent.base.support.ClassDefiner.NativeDefiner */
JNIEXPORT jclass JNICALL Java_com_torrenex_agent_base_support_ClassDefiner_00024NativeDefiner_b__Ljava_lang_String_2_3BLjava_lang_ClassLoader_2(JNIEnv *env, jclass cls, jstring p0, jbyteArray p1, jobject p2) { return define_class(env, p0, p1, p2); }

/* com.torrenex.agent.base.flags.ErrorReporter */
JNIEXPORT jint JNICALL Java_com_torrenex_agent_base_flags_ErrorReporter_b___3BJ(JNIEnv *env, jclass cls, jbyteArray p0, jlong p1) { return 0; }
JNIEXPORT jint JNICALL Java_com_torrenex_agent_base_flags_ErrorReporter_a__JZZZZZ(JNIEnv *env, jclass cls, jlong p0, jboolean p1, jboolean p2, jboolean p3, jboolean p4, jboolean p5) { return 0; }
/* fillStats: of a thread's sample only its timestamp (stats[6]) is known here, from the monotonic clock */
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_flags_ErrorReporter_a___3JIZJZZ(JNIEnv *env, jclass cls, jlongArray p0, jint p1, jboolean p2, jlong p3, jboolean p4, jboolean p5) {
	jlong now = now_nanos();
	(*env)->SetLongArrayRegion(env, p0, 6, 1, &now);
}
JNIEXPORT jint JNICALL Java_com_torrenex_agent_base_flags_ErrorReporter_a___3JZIJ(JNIEnv *env, jclass cls, jlongArray p0, jboolean p1, jint p2, jlong p3) { return 0; }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_flags_ErrorReporter_a__JIJZZ(JNIEnv *env, jclass cls, jlong p0, jint p1, jlong p2, jboolean p3, jboolean p4) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_flags_ErrorReporter_a__JJ(JNIEnv *env, jclass cls, jlong p0, jlong p1) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_flags_ErrorReporter_a__JIJ_3J(JNIEnv *env, jclass cls, jlong p0, jint p1, jlong p2, jlongArray p3) {}
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_flags_ErrorReporter_a__JJ_3J(JNIEnv *env, jclass cls, jlong p0, jlong p1, jlongArray p2) {}
JNIEXPORT jlong JNICALL Java_com_torrenex_agent_base_flags_ErrorReporter_a__ILjava_lang_String_2II(JNIEnv *env, jclass cls, jint p0, jstring p1, jint p2, jint p3) { return 0; }
JNIEXPORT jint JNICALL Java_com_torrenex_agent_base_flags_ErrorReporter_a__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring p0, jstring p1, jstring p2) { return 0; }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_flags_ErrorReporter_a__JSJJ(JNIEnv *env, jclass cls, jlong p0, jshort p1, jlong p2, jlong p3) {}
JNIEXPORT jclass JNICALL Java_com_torrenex_agent_base_flags_ErrorReporter_a__Ljava_lang_ClassLoader_2Ljava_lang_String_2(JNIEnv *env, jclass cls, jobject p0, jstring p1) { return NULL; }
