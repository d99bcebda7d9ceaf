/*
 * Builds a transaction name from an ordered array of NamePart entries. Parts known when the code
 * is instrumented (class name in a chosen package form, method name, literal text) go straight
 * into the name. Parts that need runtime values (the instance, its class, a parameter) become
 * extractor records in a second string, each recording where in the name the value belongs.
 * Subclasses supply the NamePart array and the group, reentry inhibition and naming annotation,
 * then delegate to the protected createResult. The NamingResult bundles the name, the records
 * (null when there are none) and an index summarising which parameters were used.
 */
package com.torrenex.agent.interception;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.collections.primitive.ParameterTracker;
import com.torrenex.agent.base.util.collections.primitive.ParameterTrackerBase;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.instrumentation.definition.InterceptionDefinition;
import com.torrenex.agent.util.LogFacade;
import org.objectweb.asm.Type;
import com.torrenex.annotation.NamePart;
import com.torrenex.annotation.PackageMode;
import com.torrenex.annotation.ReentryInhibition;

import java.lang.annotation.Annotation;
import java.util.Set;

public abstract class AbstractNamingInterception extends ClassInterception {
    /**
     * Marker that follows the offset in an extractor record whose runtime value is the instance's
     * class; the package mode ordinal comes right after it.
     */
    public static final String INSTANCE_CLASS_MARKER = "1_";
    /**
     * Marker that follows the offset in an extractor record whose value is read through a getter
     * chain; the dot-joined chain comes right after it.
     */
    public static final String GETTER_CHAIN_MARKER = "2_";
    /**
     * Index reported when no parameter part was used, including whenever the parameter filters are
     * null.
     */
    public static final int NO_PARAMETER_INDEX = -2;
    // addresses the instance itself, or stands for several used parameters
    public static final int DYNAMIC_INDEX = -1;

    public AbstractNamingInterception(final InterceptionDefinition _definition, final Set<InterceptionMethod> _noTransactionMethods, final Handler _handler, 
            final String _className) {
        super(_definition, _noTransactionMethods, _handler, _className);
    }

    /**
     * Returns the group name associated with the interception.
     *
     * @return the group name
     */
    public abstract String getGroup();

    public abstract ReentryInhibition getReentryInhibition();

    public abstract Annotation getNaming();

    /**
     * Builds the naming result for the given method.
     *
     * @param _namePart the actual name part to use
     * @param _methodName the name of the method
     * @param _instanceMethod {@code true} iff this is an instance method
     * @param _parameterFilters the parameter filters to use or {@code null}
     *
     * @return the naming result
     */
    public abstract NamingResult createResult(String _namePart, String _methodName, boolean _instanceMethod, Type[] _parameterFilters);

    /**
     * @param _annotationNameParts the targeted name parts
     * @param _namePart the declaring class name
     * @param _methodName the name of the called method
     * @param _instanceMethod {@code true} iff this is an instance method
     * @param _parameterFilters the parameter filters to use or {@code null}
     *
     * @return the name to be used for this transaction
     */
    protected final NamingResult createResult(final NamePart[] _annotationNameParts, final String _namePart, final String _methodName, 
            final boolean _instanceMethod, final Type[] _parameterFilters) {
        // Each extractor record has the form "index/offset/marker.../", where offset is the name
        // length at that moment. For example, after "Foo." (length 4), an INSTANCE part with
        // getter chain "a.b" adds "-1/4/2_a.b/".
        StringBuilder name = new StringBuilder();
        StringBuilder extractorsData = new StringBuilder();
        // The tracker exists only when filters are given; the PARAMETER branch touches it only
        // under the same condition, so the null case is never dereferenced.
        ParameterTrackerBase parameterTracker = _parameterFilters != null ? new ParameterTracker() : null;

        for (NamePart namePart : _annotationNameParts) {
            NamePart.NamePartType type = namePart.value();
            switch (type) {
            case CLASS:
                appendPackageName(name, _namePart, namePart.packageMode());
                break;

            case INSTANCE_CLASS:
                if (_instanceMethod) {
                    // No text is added to the name here; the record's offset marks where the
                    // runtime class name is inserted.
                    extractorsData.append(DYNAMIC_INDEX).append('/').append(name.length()).append('/').append(INSTANCE_CLASS_MARKER).append(namePart.packageMode().ordinal()).append('/');
                } else {
                    // handle it as a class name
                    appendPackageName(name, _namePart, namePart.packageMode());
                }
                break;

            case METHOD:
                name.append(_methodName);
                break;

            case INSTANCE:
                if (_instanceMethod) {
                    appendIndexedPart(DYNAMIC_INDEX, name, extractorsData, namePart);
                } else {
                    // Nothing is recorded for the instance, but the part's text is still appended
                    // below.
                    LogFacade.log(LogCategory2.USER, 1, true, "usage of Type.INSTANCE on static method or constructor %s.%s\n", _namePart, _methodName);
                }
                break;

            case PARAMETER:
                // Only the upper bound is checked against the filter count, e.g. index 2 with
                // three filters is accepted, index 3 is logged and skipped.
                if (_parameterFilters != null && namePart.parameterIndex() < _parameterFilters.length) {
                    // track which parameters are used
                    parameterTracker.add(namePart.parameterIndex());
                    appendIndexedPart(namePart.parameterIndex(), name, extractorsData, namePart);
                } else {
                    LogFacade.log(LogCategory2.USER, 1, true, "usage of parameter %d on method %s.%s with %d parameters\n", namePart.parameterIndex(),
                            _namePart, _methodName, _parameterFilters == null ? 0 : _parameterFilters.length);
                }
                break;

            }

            // The literal text of every part is appended after its value, even when the part
            // itself was skipped and logged.
            name.append(namePart.text());
        }

        // If exactly one index is tracked, that index is reported; if more than one is tracked,
        // DYNAMIC_INDEX is reported; if none are tracked, or filters are null, NO_PARAMETER_INDEX
        // is reported.
        int parameterIndex = NO_PARAMETER_INDEX;
        if (parameterTracker != null) {
            if (parameterTracker.size() == 1) {
            	parameterIndex = parameterTracker.getIndexIterator().next();
            } else if (parameterTracker.size() > 1) {
                parameterIndex = DYNAMIC_INDEX;
            }
        }
        
        return new NamingResult(name.toString(), extractorsData.length() > 0 ? extractorsData.toString() : null, parameterIndex);
    }

    /**
     * Writes one getter-chain record at the current name length. Splits the chain on dots and
     * drops empty segments, so "..a..b." becomes "a.b". An empty chain yields a record with
     * nothing after the marker, such as "0/3/2_/".
     */
    private void appendIndexedPart(final int _index, final StringBuilder _name, final StringBuilder _extractorsData, final NamePart _namePart) {
        _extractorsData.append(_index).append('/').append(_name.length()).append('/').append(GETTER_CHAIN_MARKER);
        boolean nonEmptyFound = false;
        for (String getter : _namePart.getterChain().split("\\.")) {
            if (nonEmptyFound && !getter.isEmpty()) {
                _extractorsData.append('.');
            }
            if (getter != null && !getter.isEmpty()) {
                _extractorsData.append(getter);
                nonEmptyFound = true;
            }
        }
        _extractorsData.append('/');
    }

    /**
     * FULL, or a name without a dot, appends the name unchanged. NONE keeps only the text after
     * the last dot. ABBREVIATED keeps the first character of each package segment. For example,
     * "com.example.Foo" gives "c.e.Foo": the loop stops at the last dot (index 11), and the final
     * append copies ".Foo" from there.
     */
    public static void appendPackageName(final StringBuilder _nameBuilder, final String _fullName, final PackageMode _mode) {
        if (_mode == PackageMode.FULL) {
            _nameBuilder.append(_fullName);
        } else {
            int packageIndex = _fullName.lastIndexOf('.');
            if (packageIndex < 0) {
                _nameBuilder.append(_fullName);
            } else {
                switch (_mode) {
                case NONE:
                    _nameBuilder.append(_fullName, packageIndex + 1, _fullName.length());
                    break;
                case ABBREVIATED:
                    boolean firstCharacterInCurrentPart = true;
                    for (int i = 0; i < packageIndex; i++) {
                        char next = _fullName.charAt(i);
                        if (next == '.') {
                            // we process the separators
                            _nameBuilder.append('.');
                            firstCharacterInCurrentPart = true;
                        } else if (firstCharacterInCurrentPart) {
                            // only the first character of each package part is kept
                            firstCharacterInCurrentPart = false;
                            _nameBuilder.append(next);
                        }
                    }
                    _nameBuilder.append(_fullName, packageIndex, _fullName.length());
                    break;
                //$CASES-OMITTED$
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Result of createResult. The getterChain field holds the whole extractor-record string, not a
     * single chain, and is null when no runtime parts were recorded.
     */
    public static class NamingResult {
        private String name;
        private String getterChain;
        private int index;
        
        public NamingResult(String name, String getterChain, int index) {
            this.name = name;
            this.getterChain = getterChain;
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public String getGetterChain() {
            return getterChain;
        }

        public int getIndex() {
            return index;
        }
        
    }
}
