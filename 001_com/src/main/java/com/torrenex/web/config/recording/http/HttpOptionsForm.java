/*
 * Edits the HTTP options of one probe configuration in a form whose fields are bound to the
 * getters and setters of the HttpProbeConfig passed in. Tracking and payload each pair a type
 * select with a regular-expression text field, and that text field is enabled only while its
 * select holds REGEXP. The select listeners repeat this check on user changes, and buildLayout
 * runs it once after the base layout so the starting values take effect too. Timing, retained
 * query parameters and retained path segments are plain bound fields.
 */
package com.torrenex.web.config.recording.http;

import com.torrenex.agent.config.recording.HttpPayloadType;
import com.torrenex.agent.config.recording.HttpProbeConfig;
import com.torrenex.agent.config.recording.HttpTiming;
import com.torrenex.agent.config.recording.HttpTrackingType;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.WizardStep2;
import com.torrenex.web.common.form.NoOpWizardStep;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.HtmlLabel;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.TextField;

import java.io.Serializable;

public class HttpOptionsForm extends AbstractForm<HttpProbeConfig, WizardStep2> {

    /**
     * Keys passed as the first argument of the create*Field helpers to identify each field.
     */
    public static final String TRACKING_TYPE = "trackingType";
    public static final String TRACKING_EXPRESSION = "trackingExpression";
    public static final String PAYLOAD_TYPE = "payloadType";
    public static final String PAYLOAD_EXPRESSION = "payloadExpression";
    public static final String PATH_SEGMENTS = "pathSegments";
    /**
     * Width passed to runAdaptive for both type-and-expression pairs.
     */
    private static final int WIDTH = 800;
    public static final String HTTP_TIMING = "httpTiming";

    /**
     * The bean that every binding works on, returned by getBean.
     */
    private HttpProbeConfig probeConfig;
    /**
     * The four controls below are kept in members so the update methods can read each select and
     * enable or disable its expression field.
     */
    private TextField trackingExpressionField;
    private EnumShortNameSelect<HttpTrackingType> trackingTypeField;
    private TextField payloadExpressionField;
    private EnumShortNameSelect<HttpPayloadType> payloadTypeField;

    public HttpOptionsForm(HttpProbeConfig probeConfig) {
        this.probeConfig = probeConfig;
        setController(new NoOpWizardStep());
    }
    
    @Override
    public boolean canSave() {
        return false;
    }
    
    @Override
    protected void buildLayout() {
        // The listeners react only to user-originated changes, so the starting enabled state of
        // both expression fields is set here, after super.buildLayout, from the values the selects
        // hold at that point.
        super.buildLayout();
        updateTrackingExpressionEnabled();
        updatePayloadExpressionEnabled();
    }

    protected HttpProbeConfig getProbeConfig() {
        return probeConfig;
    }

    @Override
    protected void createFields() {
        // Each select and its expression field are assigned to members and bound inside one
        // runAdaptive call. The intersection casts with Serializable make the compiler emit
        // serializable lambdas for the getters and setters.
        runAdaptive(WIDTH, () -> {
            bindField(trackingTypeField = createTrackingTypeField(), (ValueProvider<HttpProbeConfig, HttpTrackingType> & Serializable)HttpProbeConfig::getTrackingType, (Setter<HttpProbeConfig, HttpTrackingType> & Serializable)HttpProbeConfig::setTrackingType);
            bindField(trackingExpressionField = createTrackingExpressionField(), (ValueProvider<HttpProbeConfig, String> & Serializable)HttpProbeConfig::getTrackingExpression, (Setter<HttpProbeConfig, String> & Serializable)HttpProbeConfig::setTrackingExpression);
        });
        runAdaptive(WIDTH, () -> {
            bindField(payloadTypeField = createPayloadTypeField(), (ValueProvider<HttpProbeConfig, HttpPayloadType> & Serializable) HttpProbeConfig::getPayloadType, (Setter<HttpProbeConfig, HttpPayloadType> & Serializable) HttpProbeConfig::setPayloadType);
            bindField(payloadExpressionField = createPayloadExpressionField(), (ValueProvider<HttpProbeConfig, String> & Serializable)HttpProbeConfig::getPayloadExpression, (Setter<HttpProbeConfig, String> & Serializable)HttpProbeConfig::setPayloadExpression);
        });
        // Timing, parameters and path segments are bound outside runAdaptive and are not kept in
        // members, since no other method reads them.
        bindField(createHttpTimingField(), (ValueProvider<HttpProbeConfig, HttpTiming> & Serializable)HttpProbeConfig::getHttpTiming, (Setter<HttpProbeConfig, HttpTiming> & Serializable)HttpProbeConfig::setHttpTiming);
        bindField(createParametersField(), (ValueProvider<HttpProbeConfig, String> & Serializable)HttpProbeConfig::getParameters, (Setter<HttpProbeConfig, String> & Serializable)HttpProbeConfig::setParameters);
        // Path segments is an Integer property, so the text is converted with
        // IntegerField.INTEGER_CONVERTER.
        bindField(createPathSegmentsField(), (ValueProvider<HttpProbeConfig, Integer> & Serializable)HttpProbeConfig::getPathSegments, (Setter<HttpProbeConfig, Integer> & Serializable)HttpProbeConfig::setPathSegments, IntegerField.INTEGER_CONVERTER);
    }

    private EnumShortNameSelect<HttpTrackingType> createTrackingTypeField() {
        EnumShortNameSelect<HttpTrackingType> select = createEnumField(TRACKING_TYPE, "Track HTTP calls between VMs", HttpTrackingType.class);
        // Programmatic value changes are ignored here, so only a user change re-evaluates the
        // expression field.
        select.addValueChangeListener((HasValue.ValueChangeListener<HttpTrackingType> & Serializable)event -> {if (event.isUserOriginated()) updateTrackingExpressionEnabled();});
        return select;
    }

    private TextField createTrackingExpressionField() {
        TextField field = createTextField(TRACKING_EXPRESSION, null, "Please enter a regular expression for tracked HTTP calls");
        // The help label is attached to the expression field through addAssociated and rendered as
        // HTML, so the br tags take effect.
        addAssociated(field, new HtmlLabel("torrenex tracks HTTP calls between monitored VMs by adding a special HTTP header.<br>"
                + "<br>If \"" + HttpPayloadType.REGEXP + "\" is selected, only URLs that match the entered regular expression will be tracked. "
                + "In this way, you can avoid sending the extra header to external services.").withHtml(true));
        return field;
    }

    private EnumShortNameSelect<HttpPayloadType> createPayloadTypeField() {
        EnumShortNameSelect<HttpPayloadType> select = createEnumField(PAYLOAD_TYPE, "Record HTTP calls in probe", HttpPayloadType.class);
        // Same pattern as the tracking select: only user changes toggle the payload expression
        // field.
        select.addValueChangeListener((HasValue.ValueChangeListener<HttpPayloadType> & Serializable)event -> {if (event.isUserOriginated()) updatePayloadExpressionEnabled();});
        return select;
    }

    private TextField createPayloadExpressionField() {
        TextField field = createTextField(PAYLOAD_EXPRESSION, null, "Please enter a regular expression for recorded HTTP calls");
        addAssociated(field, new HtmlLabel("By default, all HTTP calls are recorded in the HTTP hot spots view.<br>"
                + "<br>By choosing the \"" + HttpPayloadType.UNTRACKED + "\" option, you can easily exclude all tracked HTTP calls, so that they do not show up along two edges in the call graph.<p>"
                + "<p>If \"" + HttpPayloadType.REGEXP + "\" is selected, only URLs that match the entered regular expression will be recorded in the HTTP hot spots view.").withHtml(true));
        return field;
    }

    private IntegerField createPathSegmentsField() {
        // Holds how many URL path segments are retained, and the help text notes that raising it
        // keeps more of them.
        return createIntegerField(PATH_SEGMENTS, "Retained path segments", 2, "Please enter the number of retained path segments", "By default, not all path segments of the URL are retained in the HTTP hot spots view. If you need more path segments, you can increase the maximum count here.");
    }

    private EnumShortNameSelect<HttpTiming> createHttpTimingField() {
        return createEnumField(HTTP_TIMING, "Time measurement", HttpTiming.class);
    }

    private TextField createParametersField() {
        // The value is a comma-separated list of query parameter names, as the help text
        // describes.
        TextField field = createTextField("parameters", "Retained query parameters", (String)null);
        addAssociated(field, new HtmlLabel("By default, all query parameters are discarded in the HTTP hot spots view. To retain selected query parameters,"
                + "specify a comma-separated list of parameter names."));
        return field;
    }
    
    private void updateTrackingExpressionEnabled() {
        // Enabled only when the select holds REGEXP, so any other choice, or no choice, disables
        // the field.
        setFieldEnabled(trackingExpressionField, trackingTypeField.getValue() == HttpTrackingType.REGEXP);
    }
    
    private void updatePayloadExpressionEnabled() {
        // For example, choosing UNTRACKED disables the payload expression, and choosing REGEXP
        // enables it again.
        setFieldEnabled(payloadExpressionField, payloadTypeField.getValue() == HttpPayloadType.REGEXP);
    }

    @Override
    protected HttpProbeConfig getBean() {
        return getProbeConfig();
    }

}
