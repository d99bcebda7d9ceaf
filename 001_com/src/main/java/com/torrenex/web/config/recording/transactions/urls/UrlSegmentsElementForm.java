/*
 * Builds the edit form for a URL segments naming element: a start and an end segment index, plus a
 * flag for replacing numeric segments. IntegerField.INTEGER_CONVERTER converts both indexes
 * between text and Integer. The end index has a cross-field validator that reads the start field's
 * current number, which is why the start field is kept in a member.
 */
package com.torrenex.web.config.recording.transactions.urls;

import com.torrenex.agent.config.transactions.naming.UrlSegmentsElement;
import com.torrenex.vaadin.IntegerField;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.ValueContext;
import com.vaadin.ui.CheckBox;

public class UrlSegmentsElementForm extends ElementForm<UrlSegmentsElement> {

    public static final String FROM_SEGMENT = "fromSegment";

    public static final String TO_SEGMENT = "toSegment";

    public static final String REPLACE_NUMERIC_IDS = "replaceNumericIds";

    /**
     * Assigned inside the first bindField call in createFields, so it is set before the
     * end-segment binding whose validator reads it.
     */
    private IntegerField fromField;

    @Override
    protected void createFields() {
        bindField(
                fromField = createFromSegmentField(),
                UrlSegmentsElement::getFromSegment,
                UrlSegmentsElement::setFromSegment,
                IntegerField.INTEGER_CONVERTER);
        bindField(
                createToSegmentField(),
                UrlSegmentsElement::getToSegment,
                UrlSegmentsElement::setToSegment,
                IntegerField.INTEGER_CONVERTER,
                this::validateToSegment);
        bindField(
                createReplaceNumericIdsCheckBox(),
                UrlSegmentsElement::isReplaceNumericIds,
                UrlSegmentsElement::setReplaceNumericIds);
    }

    private IntegerField createFromSegmentField() {
        return createIntegerField(FROM_SEGMENT, "From URL segment", 2, "Please enter a start segment", null);
    }

    private IntegerField createToSegmentField() {
        return createIntegerField(TO_SEGMENT, "To URL segment", 2, "Please enter a start segment", null);
    }

    private CheckBox createReplaceNumericIdsCheckBox() {
        return createCheckBox(REPLACE_NUMERIC_IDS, "Replace numeric segments with <id>");
    }

    // The end segment must not lie before the start segment.
    private ValidationResult validateToSegment(Integer integer, ValueContext context) {
        // A null end value passes; with a start of 3, an end of 2 returns the error, while 3 or 4
        // returns ok.
        if (integer != null && integer < fromField.getNumberValue()) {
            return ValidationResult.error(
                    "The index of the end segment must be greater or equal to the index of the start segment.");
        }
        return ValidationResult.ok();
    }

}
