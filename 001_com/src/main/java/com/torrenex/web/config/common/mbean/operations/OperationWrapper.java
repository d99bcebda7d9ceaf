/*
 * Adapts an MBeanOperationInfo for grid rows and dialogs, and acts as the SignatureWriter through
 * which OperationSignatures renders the operation's signature as HTML. The writer callbacks add
 * disabled-text spans, an arrow icon and escaped text, so the output of getVerbose is markup that
 * needs an HTML renderer. Parameter specs and the return open type also come from
 * OperationSignatures.
 */
package com.torrenex.web.config.common.mbean.operations;

import com.welneria.framework.events.NameFormatter;
import com.zendeno.mbean.DataException;
import com.zendeno.mbean.OperationSignatures;
import com.zendeno.mbean.SignatureWriter;
import com.zendeno.mbean.ValueEditSpec;
import com.torrenex.agent.config.base.AbstractBean;
import com.torrenex.server.ComponentMarker;
import com.torrenex.web.common.widgets.IconHtml;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.common.widgets.IconStyle;

import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.management.openmbean.OpenType;

@ComponentMarker
public class OperationWrapper extends AbstractBean implements SignatureWriter {

    private MBeanOperationInfo operationInfo;

    public OperationWrapper(MBeanOperationInfo operationInfo) {
        this.operationInfo = operationInfo;
    }

    public MBeanOperationInfo getOperationInfo() {
        return operationInfo;
    }

    public String getVerbose() {
        return OperationSignatures.describeOperation(operationInfo, this);
    }

    @Override
    public void startDisabledText(StringBuilder builder) {
        builder.append("<span class=\"disabled-text\">");
    }

    @Override
    public void endDisabledText(StringBuilder builder) {
        builder.append("</span>");
    }

    @Override
    public void addRightArrow(StringBuilder builder) {
        builder.append(' ');
        builder.append(IconHtml.toHtml(IconSet.FOLLOWS, IconStyle.INLINE_SPACING));
    }

    @Override
    public void addText(StringBuilder builder, String text) {
        // Escaped so that names and types from the MBean info are not read as markup.
        NameFormatter.appendEscaped(builder, text, false, false);
    }

    @Override
    public Long getId() {
        // Wrappers have no stored identity, so the id is always null.
        return null;
    }

    public List<ValueEditSpec> getValueEditSpecs() throws DataException {
        // A DataException thrown here is caught by OperationGrid.invokeSelected, which then shows
        // a notification instead of the dialog.
        return OperationSignatures.getParameterSpecs(operationInfo, this);
    }

    public OpenType getReturnOpenType() {
        return OperationSignatures.getReturnOpenType(operationInfo);
    }

}
