/*
 * Form that edits one or more MBean values, such as a new attribute value or a list of operation
 * parameters, with one field per ValueEditSpec. createFields builds a field for each spec and
 * fills a values list with each spec's initial value in spec order. Each field's setter writes its
 * edits back into that list at its own index, and getValues returns the list. The field and
 * converter are chosen from the spec's open type: a checkbox for booleans, a date-time field for
 * dates, and a text field with a type-specific converter for everything else. The bound bean is
 * just the spec list; field getters read the captured spec directly.
 */
package com.torrenex.web.config.common.mbean;

import com.google.common.primitives.Primitives;
import com.zendeno.mbean.OpenTypeUtil;
import com.zendeno.mbean.ValueEditSpec;
import com.torrenex.web.common.converters.LocalDateTimeToDateConverter;
import com.torrenex.web.common.converters.StringToArrayConverter;
import com.torrenex.web.common.converters.StringToByteConverter;
import com.torrenex.web.common.converters.StringToCharacterConverter;
import com.torrenex.web.common.converters.StringToObjectNameConverter;
import com.torrenex.web.common.converters.StringToShortConverter;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.NoOpWizardStep;
import com.torrenex.web.common.form.NullableDateTimeField;
import com.torrenex.web.common.form.NullableTextField;
import com.torrenex.web.common.widgets.HtmlLabel;
import com.vaadin.data.Converter;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.converter.StringToBigDecimalConverter;
import com.vaadin.data.converter.StringToBigIntegerConverter;
import com.vaadin.data.converter.StringToDoubleConverter;
import com.vaadin.data.converter.StringToFloatConverter;
import com.vaadin.data.converter.StringToIntegerConverter;
import com.vaadin.data.converter.StringToLongConverter;
import com.vaadin.server.Setter;
import com.vaadin.shared.ui.datefield.DateTimeResolution;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.DateTimeField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.SimpleType;

import org.jetbrains.annotations.NotNull;

public class MBeanValuesForm extends AbstractForm
{
    /**
     * Position in this list is the index shared by a field's id and its slot in values.
     */
    private List<ValueEditSpec> valueSpecs;
    /**
     * Holds the edited values. It stays null until createFields has run.
     */
    private List<Object> values;

    public MBeanValuesForm(ValueEditSpec valueSpec) {
        // Convenience constructor that wraps a single spec as a one-element list.
        this(Collections.singletonList(valueSpec));
    }

    public MBeanValuesForm(List<ValueEditSpec> valueSpecs) {
        this.valueSpecs = valueSpecs;
        setController(new NoOpWizardStep());
    }

    public List<Object> getValues() {
        return values;
    }

    protected List<ValueEditSpec> getValueSpecs() {
        return valueSpecs;
    }

    @Override
    protected void createFields() {
        int count = valueSpecs.size();
        // The list is rebuilt on every call, so slot i always starts with spec i's initial value.
        values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ValueEditSpec valueEditSpec = valueSpecs.get(i);
            addField(i, valueEditSpec);
            values.add(valueEditSpec.getInitialValue());
        }
    }

    private void addField(int i, ValueEditSpec valueEditSpec) {
        // The field id is the spec's index; for example, the third spec gets the id "2".
        String id = String.valueOf(i);
        String caption = valueEditSpec.getCaption();
        // Booleans get a checkbox whose getter ignores the bean and returns the spec's initial
        // value cast to Boolean.
        if (valueEditSpec.matchesType(SimpleType.BOOLEAN))
            bindField(createCheckBox(id, caption), (ValueProvider & Serializable)specs -> (Boolean)valueEditSpec.getInitialValue(), createValueSetter(i));
        else if (valueEditSpec.matchesType(SimpleType.DATE)) {
            NullableDateTimeField dateField = new NullableDateTimeField(caption);
            dateField.setId(id);
            DateTimeField field = dateField.getField();
            field.setResolution(DateTimeResolution.SECOND);
            // Lenient parsing at one-second resolution; the converter below maps the field's
            // LocalDateTime to and from Date.
            field.setLenient(true);
            bindField(dateField, (ValueProvider & Serializable)specs -> (Date)valueEditSpec.getInitialValue(), createValueSetter(i), new LocalDateTimeToDateConverter());
        }
        else {
            AbstractField field;
            // Object-typed specs get a NullableTextField built here; all other specs use the
            // form's createTextField.
            if (valueEditSpec.isObjectType()) {
                field = new NullableTextField(caption);
                field.setId(id);
            }
            else
                field = (AbstractField)createTextField(id, caption);
            // The converter from createConverter is widened to Object so that one setter type fits
            // every field.
            bindField(field, (ValueProvider & Serializable)specs -> valueEditSpec.getInitialValue(), createValueSetter(i), asStringConverter(createConverter(valueEditSpec, field)));
        }
    }

    // stores the edited value at the parameter's position in the values list
    @NotNull
    private <V> Setter<List<ValueEditSpec>, V> createValueSetter(int parameterIndex) {
        // Ignores the bean argument and replaces the slot at this field's index in values.
        return (Setter & Serializable)(parameters, value) -> values.set(parameterIndex, value);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private Converter<String, Object> asStringConverter(@NotNull Converter<String, ?> converter) {
        // Only the generic type changes; the converter itself is returned unchanged.
        return (Converter<String, Object>)converter;
    }

    @NotNull
    private Converter<String, ?> createConverter(ValueEditSpec valueEditSpec, AbstractField field) {
        // Checks run in order and the first matching type wins; each message is shown when the
        // text cannot be parsed.
        if (valueEditSpec.matchesType(SimpleType.INTEGER))
            return new StringToIntegerConverter("The entered value cannot be converted to an int value");
        if (valueEditSpec.matchesType(SimpleType.LONG))
            return new StringToLongConverter("The entered value cannot be converted to a long value");
        if (valueEditSpec.matchesType(SimpleType.FLOAT))
            return new StringToFloatConverter("The entered value cannot be converted to a float value");
        if (valueEditSpec.matchesType(SimpleType.DOUBLE))
            return new StringToDoubleConverter("The entered value cannot be converted to a double value");
        if (valueEditSpec.matchesType(SimpleType.SHORT))
            return new StringToShortConverter("The entered value cannot be converted to a short value");
        if (valueEditSpec.matchesType(SimpleType.BYTE))
            return new StringToByteConverter("The entered value cannot be converted to a byte value");
        if (valueEditSpec.matchesType(SimpleType.CHARACTER))
            return new StringToCharacterConverter();
        if (valueEditSpec.matchesType(SimpleType.BIGINTEGER))
            return new StringToBigIntegerConverter("The entered value cannot be converted to a BigInteger value");
        if (valueEditSpec.matchesType(SimpleType.BIGDECIMAL))
            return new StringToBigDecimalConverter("The entered value cannot be converted to a BigDecimal value");
        if (valueEditSpec.matchesType(SimpleType.OBJECTNAME))
            return new StringToObjectNameConverter();
        // Only arrays that OpenTypeUtil.isSimpleArray accepts get a converter and a help label;
        // other arrays fall through to the identity converter.
        if (valueEditSpec.getOpenType() instanceof ArrayType) {
            ArrayType arrayType = (ArrayType)valueEditSpec.getOpenType();
            if (OpenTypeUtil.isSimpleArray(arrayType)) {
                try {
                    // The element class is loaded by its open type name, and Primitives.unwrap
                    // turns it into the name shown to the user; for example, Integer elements are
                    // described as "int" values.
                    Class<?> c = Class.forName(arrayType.getElementOpenType().getTypeName());
                    addAssociated(field, new HtmlLabel("This value is an array of " + Primitives.unwrap(c).getName() + " values. "
                            + "Separate elements with semicolons, for example \"A;B;C\"."
                            + (c == String.class ? " Quote empty strings or strings containing semicolons. "
                                    + "Quotes contained within a string must be doubled." : "")
                            + "<br/><br/>Empty values after a semicolon are assigned as null values, except for the last trailing semicolon."));
                    // The second argument is true when the array holds wrapper objects rather than
                    // primitives.
                    return new StringToArrayConverter(c, !arrayType.isPrimitiveArray());
                }
                catch (ClassNotFoundException ex) {
                    // If the element class cannot be loaded, the stack trace is printed and the
                    // field falls back to the identity converter.
                    ex.printStackTrace();
                }
            }
        }
        // Any type not matched above, for example a String, passes through unconverted.
        return Converter.identity();
    }

    @Override
    protected Object getBean() {
        return getValueSpecs();
    }
}
