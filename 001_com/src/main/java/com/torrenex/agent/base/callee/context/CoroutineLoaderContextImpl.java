/*
 * Singleton holder for one int offset that CoroutineInterceptor reads and writes through the
 * ContinuationOffsetHolder interface.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.interceptor.CoroutineInterceptor;

/**
 * Implementation of the {@link CoroutineInterceptor.ContinuationOffsetHolder} interface.
 */
public class CoroutineLoaderContextImpl implements CoroutineInterceptor.ContinuationOffsetHolder {

    public static final CoroutineLoaderContextImpl INSTANCE = new CoroutineLoaderContextImpl();

    /**
     * Holds Integer.MIN_VALUE until the setter is first called, so readers can tell an unset
     * offset from a real one.
     */
    private int ktorFunctionGunContinuationOffset = Integer.MIN_VALUE;

    @Override
    public int getKtorFunctionGunContinuationOffset() {
        return ktorFunctionGunContinuationOffset;
    }

    @Override
    public void setKtorFunctionGunContinuationOffset(int ktorFunctionGunContinuationOffset) {
        this.ktorFunctionGunContinuationOffset = ktorFunctionGunContinuationOffset;
    }
}
