/*
 * Turns a Hibernate criteria tree into a readable, SQL-like string by matching each node's runtime
 * class-name suffix and reading its fields or getters reflectively. renderCriterion is the single
 * dispatch point, and the join and list helpers call back into it for every child, so junctions,
 * negations and subqueries recurse to any depth. Each reflective handle is passed to resolveField
 * or resolveMethod together with its current value, and the result is written back to the same
 * instance field. A node that matches no suffix, or whose rendering throws, is shown by its own
 * toString.
 */
package com.torrenex.agent.base.hook.jpa.query;

import com.torrenex.agent.base.flags.ErrorReporter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

/**
 * Pure-reflective renderer that turns Hibernate criteria objects
 * ({@code CriteriaImpl} plus the {@code org.hibernate.criterion.*} family)
 * into a readable string, without taking any compile-time dependency on
 * Hibernate. All field and method resolution goes through the inherited
 * {@link ReflectiveLookup}, and each resolved member is kept in a field of
 * this instance.
 */
public class CriteriaRenderer extends ReflectiveLookup {
    /**
     * Field handles for the criterion classes. Each starts as unsetField and is reassigned from
     * resolveField whenever its branch in renderCriterion runs.
     */
    private Field inPropertyName = unsetField;
    private Field likePropertyName = unsetField;
    private Field simplePropertyName = unsetField;
    private Field betweenPropertyName = unsetField;
    private Field ilikePropertyName = unsetField;
    private Field sizePropertyName = unsetField;
    private Field sizeOp = unsetField;
    private Field notCriterion = unsetField;
    private Field simpleOp = unsetField;
    private Field naturalConjunction = unsetField;
    private Field logicalLhs = unsetField;
    private Field logicalRhs = unsetField;
    private Field logicalOp = unsetField;
    private Field criteria = unsetField;
    private Field junctionOp = unsetField;
    private Field subqueryCriteria = unsetField;
    private Field subqueryQuantifier = unsetField;
    private Field subqueryOp = unsetField;
    private Field subqueryPropertyName = unsetField;
    private Field propertyNames = unsetField;
    /**
     * Method handles, stored the same way; the five CriteriaImpl getters are resolved together in
     * renderCriteriaImpl.
     */
    private Method criterionGetter = unsetMethod;
    private Method entityNameGetter = unsetMethod;
    private Method aliasGetter = unsetMethod;
    private Method projectionGetter = unsetMethod;
    private Method subcriteriaIterator = unsetMethod;
    private Method expressionEntriesIterator = unsetMethod;
    private Method natureGetter = unsetMethod;
    private Method conditionsGetter = unsetMethod;

    /**
     * Renders the given criteria object into a readable string using reflective
     * field access. Supports the common Hibernate criterion classes.
     *
     * @param inTry forwarded as the {@code inTry} argument of the reflective-access helpers
     * @param criterionObj the criteria object to render
     * @return the rendered string, or the object's {@code toString()} if unsupported or reflection
     *         fails
     */
    public String renderCriterion(boolean inTry, Object criterionObj) {
        // A null child, such as a missing lhs, renders as the literal "null" instead of failing on
        // getClass.
        if (criterionObj == null) {
            return "null";
        }
        // Every recursive call has its own try, so a child that fails falls back to its own
        // toString and the parent still renders around it.
        try { // just in case something goes wrong
            Class<?> clz = criterionObj.getClass();
            String className = clz.getName();
            // The first matching suffix wins, and a class that matches none falls through to the
            // toString at the end.
            if (className.endsWith("CriteriaImpl")) {
                return renderCriteriaImpl(inTry, criterionObj, clz);
            } else if (className.endsWith("CriterionEntry")) {
                criterionGetter = resolveMethod(criterionGetter, clz, "getCriterion");
                Object criterion = invokeMethod(inTry, criterionGetter, criterionObj);
                return renderCriterion(inTry, criterion);
            } else if (className.endsWith("SimpleExpression")) {
                simplePropertyName = resolveField(simplePropertyName, clz, "propertyName");
                simpleOp = resolveField(simpleOp, clz, "op");
                // No spaces are added around the operator: propertyName "age" with op "=" renders
                // as "age=?".
                return (String) getFieldValue(inTry, simplePropertyName, criterionObj) + getFieldValue(inTry, simpleOp, criterionObj) + "?";
            } else if (className.endsWith("IdentifierEqExpression")) {
                return "id = ?";
            } else if (className.endsWith("NaturalIdentifier")) {
                naturalConjunction = resolveField(naturalConjunction, clz, "conjunction");
                return renderCriterion(inTry, getFieldValue(inTry, naturalConjunction, criterionObj));
            } else if (className.endsWith("LikeExpression")) {
                likePropertyName = resolveField(likePropertyName, clz, "propertyName");
                return getFieldValue(inTry, likePropertyName, criterionObj) + " like ?";
            } else if (className.endsWith("InExpression")) {
                inPropertyName = resolveField(inPropertyName, clz, "propertyName");
                return getFieldValue(inTry, inPropertyName, criterionObj) + " in ?";
            } else if (className.endsWith("BetweenExpression")) {
                betweenPropertyName = resolveField(betweenPropertyName, clz, "propertyName");
                return getFieldValue(inTry, betweenPropertyName, criterionObj) + " between ? and ?";

            } else if (className.endsWith("NotExpression")) {
                notCriterion = resolveField(notCriterion, clz, "criterion");
                Object nestedCriterion = getFieldValue(inTry, notCriterion, criterionObj);
                return "not " + renderCriterion(inTry, nestedCriterion);
            } else if (className.endsWith("IlikeExpression")) {
                ilikePropertyName = resolveField(ilikePropertyName, clz, "propertyName");
                return getFieldValue(inTry, ilikePropertyName, criterionObj) + " ilike ?";
            } else if (className.endsWith("SizeExpression")) {
                sizePropertyName = resolveField(sizePropertyName, clz, "propertyName");
                sizeOp = resolveField(sizeOp, clz, "op");
                return getFieldValue(inTry, sizePropertyName, criterionObj) + ".size" + getFieldValue(inTry, sizeOp, criterionObj)
                        + "?";
            } else if (className.endsWith("LogicalExpression")) {
                logicalLhs = resolveField(logicalLhs, clz, "lhs");
                logicalRhs = resolveField(logicalRhs, clz, "rhs");
                logicalOp = resolveField(logicalOp, clz, "op");

                // With lhs "a=?", op "or" and rhs "b=?" this gives "(a=? or b=?)".
                return '(' + renderCriterion(inTry, getFieldValue(inTry, logicalLhs, criterionObj)) + ' '
                        + getFieldValue(inTry, logicalOp, criterionObj) + ' '
                        + renderCriterion(inTry, getFieldValue(inTry, logicalRhs, criterionObj))
                        + ')';
            } else if (className.endsWith("Conjunction") || className.endsWith("Disjunction")) {
                // For junctions, the criteria list and op are read from fields declared on the
                // direct superclass, not on the runtime class.
                Class<?> superClz = clz.getSuperclass();
                criteria = resolveField(criteria, superClz, "criteria");
                junctionOp = resolveField(junctionOp, superClz, "op");
                // If both fields resolved, the criteria collection is joined with the op.
                // Otherwise the getNature and conditions methods are used, and the nature's
                // lowercased name becomes the separator: nature AND with conditions x and y gives
                // "(x and y)".
                if (junctionOp != null && criteria != null) {
                    return '(' + joinIterator(inTry, " " + getFieldValue(inTry, junctionOp, criterionObj) + " ",
                            ((Collection<?>) getFieldValue(inTry, criteria, criterionObj)).iterator()) + ')';
                } else {
                    natureGetter = resolveMethod(natureGetter, superClz, "getNature");
                    conditionsGetter = resolveMethod(conditionsGetter, superClz, "conditions");
                    Object nature = invokeMethod(inTry, natureGetter, criterionObj);
                    // Without a nature the junction renders as an empty string, with no
                    // parentheses.
                    if (nature == null) {
                        return "";
                    }
                    String logic = nature.toString().toLowerCase();
                    return '(' + joinIterable(inTry, " " + logic + " ",
                            (Iterable<?>) invokeMethod(inTry, conditionsGetter, criterionObj)) + ')';
                }
            } else if (className.endsWith("SimpleSubqueryExpression")) {
                Class<?> superClz = clz.getSuperclass();
                // The criteriaImpl, quantifier and op fields sit on the superclass of every
                // subquery variant.
                loadSubqueryFields(superClz);
                // spaced adds a trailing space only to non-null parts: op "=", quantifier "all"
                // and nested text T give "? = all (T)"; with a null quantifier the result is "? =
                // (T)".
                return "? " + spaced(getFieldValue(inTry, subqueryOp, criterionObj))
                        + spaced(getFieldValue(inTry, subqueryQuantifier, criterionObj))
                        + "(" + renderCriterion(inTry, getFieldValue(inTry, subqueryCriteria, criterionObj)) + ")";

            } else if (className.endsWith("ExistsSubqueryExpression")) {
                Class<?> superClz = clz.getSuperclass();
                loadSubqueryFields(superClz);
                return spaced(getFieldValue(inTry, subqueryQuantifier, criterionObj))
                        + "(" + renderCriterion(inTry, getFieldValue(inTry, subqueryCriteria, criterionObj)) + ")";
            } else if (className.endsWith("PropertySubqueryExpression")) {
                Class<?> superClz = clz.getSuperclass();
                loadSubqueryFields(superClz);
                // Unlike the shared subquery fields, propertyName is resolved on the runtime class
                // itself.
                subqueryPropertyName = resolveField(subqueryPropertyName, clz, "propertyName");
                return getFieldValue(inTry, subqueryPropertyName, criterionObj) + " "
                        + spaced(getFieldValue(inTry, subqueryOp, criterionObj))
                        + spaced(getFieldValue(inTry, subqueryQuantifier, criterionObj))
                        + "(" + renderCriterion(inTry, getFieldValue(inTry, subqueryCriteria, criterionObj)) + ")";
            } else if (className.endsWith("PropertiesSubqueryExpression")) {
                Class<?> superClz = clz.getSuperclass();
                loadSubqueryFields(superClz);
                propertyNames = resolveField(propertyNames, clz, "propertyNames");
                // Each name goes through renderCriterion, where a String matches no suffix and
                // comes back unchanged: {"a","b"} with op "in" gives "(a,b) in (…)".
                return "(" + joinArray(inTry, ",", (String[]) getFieldValue(inTry, propertyNames, criterionObj)) + ") "
                        + spaced(getFieldValue(inTry, subqueryOp, criterionObj))
                        + spaced(getFieldValue(inTry, subqueryQuantifier, criterionObj))
                        + "(" + renderCriterion(inTry, getFieldValue(inTry, subqueryCriteria, criterionObj)) + ")";
            }
        }
        catch (Throwable t) { // just in case something goes wrong
            ErrorReporter.handleError(t);
        }
        // Reached for unsupported classes and after a caught error.
        return criterionObj.toString();
    }

    /** Resolves the shared subquery expression fields used by all subquery variants. */
    private void loadSubqueryFields(Class<?> superClz) {
        // All four subquery branches share these three handles.
        subqueryCriteria = resolveField(subqueryCriteria, superClz, "criteriaImpl");
        subqueryQuantifier = resolveField(subqueryQuantifier, superClz, "quantifier");
        subqueryOp = resolveField(subqueryOp, superClz, "op");
    }

    /** Formats a value as a trailing-space string, or {@code ""} for {@code null}. */
    private static String spaced(Object value) {
        // "in" becomes "in ", so concatenated parts stay space-separated without a doubled or
        // trailing gap for null parts.
        return (value == null ? "" : value + " ");
    }

    /** Renders a {@code CriteriaImpl} by its entity name, alias, subcriteria, expression entries and projection. */
    private String renderCriteriaImpl(boolean inTry, Object criteriaImpl, Class<?> implClz) {
        entityNameGetter = resolveMethod(entityNameGetter, implClz, "getEntityOrClassName");
        aliasGetter = resolveMethod(aliasGetter, implClz, "getAlias");
        projectionGetter = resolveMethod(projectionGetter, implClz, "getProjection");
        subcriteriaIterator = resolveMethod(subcriteriaIterator, implClz, "iterateSubcriteria");
        expressionEntriesIterator = resolveMethod(expressionEntriesIterator, implClz, "iterateExpressionEntries");
        // Every getter is invoked before any string is built, so each result is taken from the
        // same CriteriaImpl state.
        Object entitler = invokeMethod(inTry, entityNameGetter, criteriaImpl);
        Object alias = invokeMethod(inTry, aliasGetter, criteriaImpl);
        Object projection = invokeMethod(inTry, projectionGetter, criteriaImpl);
        @SuppressWarnings("unchecked") // we expect this structure
        Iterator<Object> subcriteria = (Iterator<Object>) invokeMethod(inTry, subcriteriaIterator, criteriaImpl);
        @SuppressWarnings("unchecked") // we expect this structure
        Iterator<Object> criteriaIterator = (Iterator<Object>) invokeMethod(inTry, expressionEntriesIterator,
                criteriaImpl);
        // There is no separator between the alias and the lists. Entity "Order", alias "o", no
        // subcriteria and one entry rendering "total>?" give "Order:o[][total>?]". Expression
        // entries dispatch through the CriterionEntry branch, while subcriteria fall back to
        // toString unless their class name matches a suffix.
        return entitler + ":" + (alias == null ? "" : alias) + renderList(inTry, subcriteria) + renderList(inTry, criteriaIterator)
                + (projection == null ? "" : projection.toString());
    }

    /** Joins the rendered elements of an array with {@code delimiter}; {@code ""} when empty. */
    private String joinArray(boolean inTry, String delimiter, Object[] elements) {
        // A null or empty array yields "".
        if (elements == null || elements.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The delimiter appears only between elements: "a","b","c" with "," gives "a,b,c".
        sb.append(renderCriterion(inTry, elements[0]));
        for (int i = 1; i < elements.length; i++) {
            sb.append(delimiter).append(renderCriterion(inTry, elements[i]));
        }
        return sb.toString();
    }

    /** Joins the rendered elements of an iterable with {@code delimiter}; {@code ""} for {@code null}. */
    private String joinIterable(boolean inTry, String delimiter, Iterable<?> elements) {
        if (elements != null) {
            return joinIterator(inTry, delimiter, elements.iterator());
        } else {
            return "";
        }
    }

    /** Joins the rendered elements of an iterator with {@code delimiter}; {@code ""} for {@code null}. */
    private String joinIterator(boolean inTry, String delimiter, Iterator<?> iterator) {
        if (iterator != null) {
            StringBuilder sb = new StringBuilder();
            // An empty iterator yields "", the same result as a null one.
            if (iterator.hasNext()) {
                sb.append(renderCriterion(inTry, iterator.next()));
            }
            while (iterator.hasNext()) {
                sb.append(delimiter).append(renderCriterion(inTry, iterator.next()));
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /** Renders an iterator's elements as {@code [e1, e2, ...]}, or {@code "[]"} when empty. */
    private String renderList(boolean inTry, Iterator<Object> iterator) {
        // The iterator must be non-null; a null from the getter throws here, the exception is
        // caught in renderCriterion, and the whole CriteriaImpl falls back to its toString.
        if (!iterator.hasNext()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        // A separator is appended only when another element follows, so two elements give "[a,
        // b]".
        while (true) {
            sb.append(renderCriterion(inTry, iterator.next()));
            if (iterator.hasNext()) {
                sb.append(", ");
            } else {
                break;
            }
        }
        return sb.append(']').toString();
    }
}
