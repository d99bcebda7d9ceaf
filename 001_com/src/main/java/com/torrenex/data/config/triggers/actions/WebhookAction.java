package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanConstructor;

import org.jetbrains.annotations.NotNull;

public class WebhookAction extends TriggerAction {
    private String url = "";
    private HttpRequestMethod httpRequestMethod = HttpRequestMethod.POST;
    private String headers = "";
    private BodyContentType bodyContentType = BodyContentType.JSON;
    private String formData = "";
    private String json = "";
    private int timeout = 30;
    private boolean acceptAllCertificates;

    @BeanConstructor
    public WebhookAction() {
    }

    @Override
    @NotNull
    public ActionType getActionType() {
        return ActionType.WEBHOOK;
    }

    @Override
    protected String getParameterDescription() {
        return httpRequestMethod.getHttpRequestMethod() + " " + url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        String old = this.url;
        this.url = url;
        fireBeanChanged(old, url);
    }

    public HttpRequestMethod getHttpRequestMethod() {
        return httpRequestMethod;
    }

    public void setHttpRequestMethod(HttpRequestMethod httpRequestMethod) {
        HttpRequestMethod old = this.httpRequestMethod;
        this.httpRequestMethod = httpRequestMethod;
        fireBeanChanged(old, httpRequestMethod);
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        String old = this.headers;
        this.headers = headers;
        fireBeanChanged(old, headers);
    }

    public BodyContentType getBodyContentType() {
        return bodyContentType;
    }

    public void setBodyContentType(BodyContentType bodyContentType) {
        BodyContentType old = this.bodyContentType;
        this.bodyContentType = bodyContentType;
        fireBeanChanged(old, bodyContentType);
    }

    public String getFormData() {
        return formData;
    }

    public void setFormData(String formData) {
        String old = this.formData;
        this.formData = formData;
        fireBeanChanged(old, formData);
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        String old = this.json;
        this.json = json;
        fireBeanChanged(old, json);
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        int old = this.timeout;
        this.timeout = timeout;
        fireBeanChanged(old, timeout);
    }

    public boolean isAcceptAllCertificates() {
        return acceptAllCertificates;
    }

    public void setAcceptAllCertificates(boolean acceptAllCertificates) {
        boolean old = this.acceptAllCertificates;
        this.acceptAllCertificates = acceptAllCertificates;
        fireBeanChanged(old, acceptAllCertificates);
    }
}
