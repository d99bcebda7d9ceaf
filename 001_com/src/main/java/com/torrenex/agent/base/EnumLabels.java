package com.torrenex.agent.base;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * EnumLabels allows access to labels of enums that may be localized.
 *
 */
public class EnumLabels {
    /**
     * A plain HashMap with no locking, so registering while another thread looks up labels is not
     * guarded.
     */
    private static Map<Class, EnumLabelProvider> providers = new HashMap<Class, EnumLabelProvider>();

    public static <E extends Enum<E>> void registerLabels(@NotNull Class<E> clazz, @NotNull EnumLabelProvider<E> provider) {
        providers.put(clazz, provider);
    }

    public static <E extends Enum<E>> String labelOf(@NotNull E value) {
        EnumLabelProvider<E> provider = findProvider(value);
        if (provider != null) {
            return provider.getLabel(value);
        }
        // Falls back to the enum constant name when no provider is registered.
        return value.name();
    }

    private static <E extends Enum<E>> EnumLabelProvider<E> findProvider(@NotNull E value) {
        // Constants with their own body have an anonymous subclass as getClass(), so the declaring
        // enum type is used for the lookup.
        return providers.get(value.getDeclaringClass());
    }
}
