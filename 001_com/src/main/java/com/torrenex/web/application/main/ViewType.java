/*
 * Views MainWindow can show; each maps to a panel in createView.
 */
package com.torrenex.web.application.main;

public enum ViewType
{
    WELCOME, LOGIN, DATA, RECORDING, GENERAL_SETTINGS, LOG_FILES;
}
