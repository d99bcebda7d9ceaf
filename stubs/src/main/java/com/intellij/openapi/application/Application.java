// Stand-in for the IntelliJ platform (not served by any registry): the application object that platform code reaches
// through ApplicationManager. Only the members the desktop code implements.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.messages.MessageBus;

import java.awt.Component;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.picocontainer.PicoContainer;

public interface Application extends Disposable {
    void runReadAction(Runnable runnable);
    <T> T runReadAction(Computable<T> computable);
    <T, E extends Throwable> T runReadAction(ThrowableComputable<T, E> throwableComputable) throws E;
    void runWriteAction(Runnable runnable);
    <T> T runWriteAction(Computable<T> computable);
    <T, E extends Throwable> T runWriteAction(ThrowableComputable<T, E> throwableComputable) throws E;
    boolean hasWriteAction(Class<?> aClass);
    void assertReadAccessAllowed();
    void assertWriteAccessAllowed();
    void assertIsDispatchThread();
    void addApplicationListener(ApplicationListener applicationListener);
    void addApplicationListener(ApplicationListener applicationListener, Disposable disposable);
    void removeApplicationListener(ApplicationListener applicationListener);
    void saveAll();
    void saveSettings();
    void exit();
    boolean isWriteAccessAllowed();
    boolean isReadAccessAllowed();
    boolean isDispatchThread();
    ModalityInvokator getInvokator();
    void invokeLater(Runnable runnable);
    void invokeLater(Runnable runnable, Condition expired);
    void invokeLater(Runnable runnable, ModalityState modalityState);
    void invokeLater(Runnable runnable, ModalityState modalityState, Condition expired);
    void invokeAndWait(Runnable runnable, ModalityState modalityState) throws ProcessCanceledException;
    void invokeAndWait(Runnable runnable) throws ProcessCanceledException;
    ModalityState getCurrentModalityState();
    ModalityState getModalityStateForComponent(Component component);
    ModalityState getDefaultModalityState();
    ModalityState getNoneModalityState();
    ModalityState getAnyModalityState();
    long getStartTime();
    long getIdleTime();
    boolean isUnitTestMode();
    boolean isHeadlessEnvironment();
    boolean isCommandLine();
    Future<?> executeOnPooledThread(Runnable runnable);
    <T> Future<T> executeOnPooledThread(Callable<T> callable);
    boolean isRestartCapable();
    void restart();
    boolean isActive();
    AccessToken acquireReadActionLock();
    AccessToken acquireWriteActionLock(Class clazz);
    boolean isInternal();
    boolean isEAP();
    <T> T getComponent(Class<T> componentClass);
    boolean hasComponent(Class componentClass);
    PicoContainer getPicoContainer();
    MessageBus getMessageBus();
    boolean isDisposed();
    Condition<?> getDisposed();
    void dispose();
    <T> T getUserData(Key<T> key);
    <T> void putUserData(Key<T> key, T t);
    void invokeLaterOnWriteThread(Runnable action);
    void invokeLaterOnWriteThread(Runnable action, ModalityState modal);
    void invokeLaterOnWriteThread(Runnable action, ModalityState modal, Condition<?> expired);
    void assertIsWriteThread();
    boolean isWriteThread();
}
