/*
 * Callback that LicenseManager invokes, outside its lock, whenever the computed license limit
 * changes.
 */
package com.torrenex.license;

public interface LicenseListener
{
    void onLicenseChanged();
}
