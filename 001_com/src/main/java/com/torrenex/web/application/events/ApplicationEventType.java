package com.torrenex.web.application.events;

public enum ApplicationEventType {
    LOGGED_IN,
    LOGGED_OUT,
    USER_MODIFIED,
    LICENSES_UPDATED,
    NAVIGATION
}
