package com.torrenex.web.application.events;

public interface ApplicationEventListener {
    void onEvent(ApplicationEvent event);
}
