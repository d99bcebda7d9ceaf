/*
 * Lets a step built for beans of type U serve a wizard over beans of type T. Each host given for T
 * is wrapped by SelectionHosts.mapped with the mapper and handed to the delegated step.
 */
package com.torrenex.web.common.selector.wizard;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.common.selector.edit.SelectionHosts;

import java.util.function.Function;

public class MappedWizardStep<T extends Bean, U extends Bean> extends DelegatingWizardStep<T, U> {

    private Function<T, ? extends U> mapper;

    public MappedWizardStep(WizardStep2<U> step, Function<T, ? extends U> mapper) {
        this(step, mapper, null);
    }

    public MappedWizardStep(WizardStep2<U> step, Function<T, ? extends U> mapper, SelectionHost<T> rootHandler) {
        super(step);
        // The mapper must be assigned before the setHost call below, because that call passes it
        // along.
        this.mapper = mapper;
        // A null root handler leaves the delegate without a host until setHost is called.
        if (rootHandler != null) {
            setHost(rootHandler);
        }
    }

    // a host a mapper segítségével leképezve kerül át a delegált lépéshez
    @Override
    public void setHost(SelectionHost<T> host) {
        getDelegate().setHost(SelectionHosts.mapped(host, mapper));
    }

}
