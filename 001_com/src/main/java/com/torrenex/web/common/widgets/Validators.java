/*
 * Combines field validators into one that runs them in order and stops at the first error.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

public class Validators {
    
    private Validators() {}
    
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public static <T> Validator<T> chainAll(Validator<T>... validators) {
        // The varargs array is viewed as a list and handed to chain.
        return chain(Arrays.asList(validators));
    }

    public static <T> Validator<T> chain(Collection<Validator<T>> validators) {
        // The intersection cast makes the lambda serializable; an empty collection always yields
        // ok.
        return (Validator<T> & Serializable) (value, context) -> {
            for (Validator<T> validator : validators) {
                ValidationResult result = validator.apply(value, context);
                if (result.isError()) {
                    return result;
                }
            }
            return ValidationResult.ok();
        };
    }
}
