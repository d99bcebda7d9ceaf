/*
 * Supplies the input stream a download resource reads when served.
 */
package com.torrenex.web.common.download;

import java.io.InputStream;

/**
 * provides InputStreams on-demand
 */
public interface InputStreamProvider {

    InputStream getInputStream();

}
