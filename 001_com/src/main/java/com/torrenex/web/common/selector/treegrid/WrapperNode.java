package com.torrenex.web.common.selector.treegrid;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanChangeListener;

/**
 * Olyan csomópont, amely egy bean-t tartalmaz. A változásfigyelőket és a
 * módosítás állapotát a tartalmazott bean-hoz irányítja.
 */
public abstract class WrapperNode extends AbstractXmlBean {

    /**
     * Listeners and the modified flag belong to the contained bean, so changes to it show up
     * through this node.
     */
    protected abstract AbstractXmlBean getContainedBean();

    @Override
    public void addBeanChangeListener(BeanChangeListener listener) {
        getContainedBean().addBeanChangeListener(listener);
    }

    @Override
    public boolean isModified() {
        return getContainedBean().isModified();
    }

}
