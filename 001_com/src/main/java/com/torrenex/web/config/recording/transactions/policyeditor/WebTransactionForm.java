/*
 * Extends the shared policy form with two web-transaction settings: an end-user monitoring
 * percentage, bound among the regular fields after a separator, and a comma-separated list of HTTP
 * status codes to ignore, bound among the optional fields. The nested converter turns that text
 * into an ordered set of integers and back, and rejects the whole entry at the first bad code.
 */
package com.torrenex.web.config.recording.transactions.policyeditor;

import com.torrenex.agent.config.transactions.WebTransactionPolicy;
import com.torrenex.vaadin.IntegerField;
import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.util.LinkedHashSet;
import java.util.Set;

public class WebTransactionForm extends AbstractPolicyForm<WebTransactionPolicy> {

    /**
     * Equals the id given to the ignored-codes text field, just as END_USER_MONITORING_KEY equals
     * the id of the percentage field.
     */
    public static final String IGNORED_ERROR_STATUS_CODES_KEY = "ignoredErrorStatusCodes";

    public static final String END_USER_MONITORING_KEY = "endUserMonitoringPercentage";

    @Override
    protected void createFields() {
        // The base fields are created first, so the separator and the percentage field come after
        // them.
        super.createFields();
        addSeparator();
        // The validator accepts 0 through 100 inclusive; any other number is reported with the
        // given message.
        bindField(createEndUserMonitoringField(), WebTransactionPolicy::getEndUserMonitoringPercentage, WebTransactionPolicy::setEndUserMonitoringPercentage,
                IntegerField.INTEGER_CONVERTER, new IntegerRangeValidator("Please enter a number between 0 and 100", 0, 100));
    }

    @Override
    protected void addOptionalFields() {
        super.addOptionalFields();
        bindField(createIgnoredErrorStatusCodesField(), WebTransactionPolicy::getIgnoredErrorStatusCodes, WebTransactionPolicy::setIgnoredErrorStatusCodes, new StatusCodeConverter());
    }

    private IntegerField createEndUserMonitoringField() {
        IntegerField field = createIntegerField("endUserMonitoringPercentage", "End user experience monitoring", 3,
                "Please enter a percentage for end user monitoring",
                "The selected number of pages will be instrumented with Javascript to report page load times for the web transaction.");
        addAssociated(field, new Label("% of all web requests"));
        return field;
    }

    private TextField createIgnoredErrorStatusCodesField() {
        TextField field = createTextField("ignoredErrorStatusCodes", "Ignored HTTP error codes");
        field.setDescription("If you do not want to list certain HTTP error status code as errors in torrenex, you can list them here as a comma separated list"
                + "<br/>By default, all status codes >= 400 are handled as errors", ContentMode.HTML);
        return field;
    }

    /**
     * Converts a comma separated list of HTTP status codes to a set and back.
     */
    private static class StatusCodeConverter implements Converter<String, Set<Integer>> {

        @Override
        public Result<Set<Integer>> convertToModel(String value, ValueContext context) {
            Set<Integer> result = new LinkedHashSet<>();
            // An empty input splits into one empty piece, which is skipped, giving an empty set
            // rather than an error.
            String[] split = value.split(",");
            for (String statusCode : split) {
                String trim = statusCode.trim();
                if (!trim.isEmpty()) {
                    try {
                        int statusCodeInt = Integer.parseInt(trim.trim());
                        // Any number from 100 to 599 is kept; for "404, 99" the 404 is parsed,
                        // then 99 fails here and the whole value is rejected.
                        if (statusCodeInt >= 100 && statusCodeInt < 600) {
                            // The LinkedHashSet keeps first-entry order and drops repeats, so
                            // "503,404,503" becomes [503, 404].
                            result.add(statusCodeInt);
                        } else {
                            return Result.error("Status codes are numbers in the range 1xx and 5xx");
                        }
                    } catch (NumberFormatException e) {
                        return Result.error("The status codes must be numbers");
                    }
                }
            }
            return Result.ok(result);
        }

        @Override
        public String convertToPresentation(Set<Integer> value, ValueContext context) {
            StringBuilder sb = new StringBuilder();
            for (Integer status : value) {
                // Commas go only between codes and without spaces, so [503, 404] becomes "503,404"
                // and an empty set gives an empty string.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(status);
            }
            return sb.toString();
        }

    }

}
