/*
 * Abstract tree-node base that only passes its label up to BrowserNodeBase.
 */
package com.torrenex.web.config.common.mbean;

import com.torrenex.web.common.hierarchy.BrowserNodeBase;

public abstract class BrowserNode extends BrowserNodeBase
{
    protected BrowserNode(String label) {
        super(label);
    }
}
