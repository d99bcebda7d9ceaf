package org.vaadin.addons.skeleton;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Skeleton Screen add-on: covers a component with skeleton placeholders while
 * its content loads.
 *
 * <p>Call {@link #show} directly, or {@link #load} which shows, fetches off the UI
 * thread, then runs {@code onSuccess} on the session's thread and hides - on success
 * and on failure.
 */
public final class Skeleton {

    private static final Logger LOG = Logger.getLogger(Skeleton.class.getName());

    /**
     * Volatile so an executor set through setDefaultExecutor on one thread is seen by load calls
     * on other threads.
     */
    private static volatile Executor defaultExecutor = ForkJoinPool.commonPool();

    private Skeleton() {
    }

    /**
     * Shows a skeleton cover over {@code container}. No-op when one is already shown.
     */
    public static void show(Component container) {
        show(container, SkeletonOptions.defaults());
    }

    /**
     * Shows a skeleton cover over {@code container} with the given appearance.
     * No-op when one is already shown.
     */
    public static void show(Component container, SkeletonOptions options) {
        Objects.requireNonNull(container, "container");
        Objects.requireNonNull(options, "options");
        if (isShowing(container)) {
            return;
        }
        var overlay = new SkeletonOverlay(options);
        container.getElement().appendChild(overlay.getElement());
        // The overlay is stored as component data keyed by its class; isShowing and hide read that
        // entry.
        ComponentUtil.setData(container, SkeletonOverlay.class, overlay);
    }

    /**
     * Removes the skeleton cover, if any.
     */
    public static void hide(Component container) {
        Objects.requireNonNull(container, "container");
        var overlay = ComponentUtil.getData(container,
                SkeletonOverlay.class);
        if (overlay != null) {
            overlay.getElement().removeFromParent();
            // Clearing the entry lets a later show append a fresh overlay.
            ComponentUtil.setData(container, SkeletonOverlay.class, null);
        }
    }

    /**
     * Whether a skeleton cover is currently shown over {@code container}.
     */
    public static boolean isShowing(Component container) {
        return ComponentUtil.getData(container, SkeletonOverlay.class) != null;
    }

    /**
     * Marks a component as a single skeleton leaf, so it is rendered as one bone
     * instead of its children.
     */
    public static void markAsLeaf(Component component) {
        component.getElement().setAttribute("skeleton-leaf", true);
    }

    /**
     * Excludes a component and its subtree from the skeleton.
     */
    public static void exclude(Component component) {
        component.getElement().setAttribute("skeleton-ignore", true);
    }

    /**
     * Sets the executor {@link #load} uses when none is given. Defaults to the
     * common fork-join pool.
     */
    public static void setDefaultExecutor(Executor executor) {
        defaultExecutor = Objects.requireNonNull(executor, "executor");
    }

    /**
     * Shows a skeleton, fetches data off the UI thread with {@code task}, then runs
     * {@code onSuccess} on the session's thread and hides the skeleton.
     */
    public static <T> CompletableFuture<T> load(Component container, Supplier<T> task,
            SerializableConsumer<T> onSuccess) {
        return load(container, SkeletonOptions.defaults(), task, onSuccess, null,
                defaultExecutor);
    }

    /**
     * Like {@link #load(Component, Supplier, SerializableConsumer)}, but a task
     * failure runs {@code onError} instead of being logged.
     */
    public static <T> CompletableFuture<T> load(Component container, Supplier<T> task,
            SerializableConsumer<T> onSuccess,
            SerializableConsumer<Throwable> onError) {
        return load(container, SkeletonOptions.defaults(), task, onSuccess, onError,
                defaultExecutor);
    }

    /**
     * The full form: explicit appearance, optional failure handler, and executor. The
     * component's current UI is captured up front (or {@link UI#getCurrent()} when the
     * container is not yet attached), so this must be called from the session's thread.
     */
    public static <T> CompletableFuture<T> load(Component container,
            SkeletonOptions options, Supplier<T> task, SerializableConsumer<T> onSuccess,
            SerializableConsumer<Throwable> onError, Executor executor) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(onSuccess, "onSuccess");
        Objects.requireNonNull(executor, "executor");
        // Captured now because the completion callback runs on an executor thread, where
        // UI.getCurrent() returns null. getUI() is empty until the container is attached.
        var ui = container.getUI().orElseGet(UI::getCurrent);
        if (ui == null) {
            throw new IllegalStateException("Skeleton.load must be called from a UI "
                    + "thread (listener, view constructor or ui.access)");
        }
        // Shown before the task starts so the cover is up during the fetch. If a cover is already
        // shown, that one is reused, and the first load to finish hides it.
        show(container, options);
        // The task runs without the session lock, so it must not touch components.
        var future = CompletableFuture.supplyAsync(task, executor);
        // The caller gets the task's own future, so its result or failure does not reflect what
        // onSuccess or onError do.
        future.whenComplete((result, error) -> {
            try {
                // access runs the command under the session lock. The intersection cast makes the
                // lambda Serializable so the session can be serialized while it is pending.
                ui.access((Command & Serializable) () -> {
                    try {
                        if (error == null) {
                            onSuccess.accept(result);
                        } else if (onError != null) {
                            onError.accept(unwrap(error));
                        } else {
                            LOG.log(Level.WARNING, "Skeleton loading task failed",
                                    unwrap(error));
                        }
                    } finally {
                        hide(container);
                    }
                });
            } catch (UIDetachedException ignored) {
                // UI closed while loading; nothing to update.
            }
        });
        return future;
    }

    private static Throwable unwrap(Throwable t) {
        // Task failures reach whenComplete wrapped in CompletionException. For example, a task
        // throwing IllegalArgumentException reaches onError as that exception.
        return t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
    }
}
