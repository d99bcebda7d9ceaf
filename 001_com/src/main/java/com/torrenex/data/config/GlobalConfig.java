package com.torrenex.data.config;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.welneria.framework.xml.XmlBeanCodec;

/**
 * Server-wide settings. The credentials of the LDAP and SMTP settings are stored obfuscated.
 */
public class GlobalConfig extends AbstractXmlBean {
    private Integer alertDays = 30;
    private Integer heapDays = 30;
    private Integer sampleDays = 30;
    private Integer violationDays = 30;
    private Integer fixedTransactionDays = 30;
    private Boolean infiniteTransactionDays = false;
    private int transactionCap = 5000;
    private int callSiteCap = 50000;
    private int payloadCap = 10000;
    private DefaultTheme defaultTheme = DefaultTheme.LIGHT;
    private String windowTitle = "";
    private FrequencyUnit frequencyUnit = FrequencyUnit.PER_MINUTE;
    private boolean checkForUpdates = true;
    private LdapConfig ldapConfig = new LdapConfig();
    private SmtpConfig smtpConfig = new SmtpConfig();

    /**
     * A copy whose credentials are obfuscated, for storing; this instance stays as it is.
     */
    public GlobalConfig toObfuscatedConfig() {
        XmlBeanCodec codec = new XmlBeanCodec();
        GlobalConfig copy = (GlobalConfig) codec.decode(codec.encode(this));
        copy.getLdapConfig().obfuscate();
        copy.getSmtpConfig().obfuscate();
        return copy;
    }

    public void deobfuscate() {
        ldapConfig.deobfuscate();
        smtpConfig.deobfuscate();
    }

    public Integer getAlertDays() {
        return alertDays;
    }

    public void setAlertDays(Integer alertDays) {
        Integer old = this.alertDays;
        this.alertDays = alertDays;
        fireBeanChanged(old, alertDays);
    }

    public Integer getHeapDays() {
        return heapDays;
    }

    public void setHeapDays(Integer heapDays) {
        Integer old = this.heapDays;
        this.heapDays = heapDays;
        fireBeanChanged(old, heapDays);
    }

    public Integer getSampleDays() {
        return sampleDays;
    }

    public void setSampleDays(Integer sampleDays) {
        Integer old = this.sampleDays;
        this.sampleDays = sampleDays;
        fireBeanChanged(old, sampleDays);
    }

    public Integer getViolationDays() {
        return violationDays;
    }

    public void setViolationDays(Integer violationDays) {
        Integer old = this.violationDays;
        this.violationDays = violationDays;
        fireBeanChanged(old, violationDays);
    }

    public Integer getFixedTransactionDays() {
        return fixedTransactionDays;
    }

    public void setFixedTransactionDays(Integer fixedTransactionDays) {
        Integer old = this.fixedTransactionDays;
        this.fixedTransactionDays = fixedTransactionDays;
        fireBeanChanged(old, fixedTransactionDays);
    }

    public Boolean getInfiniteTransactionDays() {
        return infiniteTransactionDays;
    }

    public void setInfiniteTransactionDays(Boolean infiniteTransactionDays) {
        Boolean old = this.infiniteTransactionDays;
        this.infiniteTransactionDays = infiniteTransactionDays;
        fireBeanChanged(old, infiniteTransactionDays);
    }

    public int getTransactionCap() {
        return transactionCap;
    }

    public void setTransactionCap(int transactionCap) {
        int old = this.transactionCap;
        this.transactionCap = transactionCap;
        fireBeanChanged(old, transactionCap);
    }

    public int getCallSiteCap() {
        return callSiteCap;
    }

    public void setCallSiteCap(int callSiteCap) {
        int old = this.callSiteCap;
        this.callSiteCap = callSiteCap;
        fireBeanChanged(old, callSiteCap);
    }

    public int getPayloadCap() {
        return payloadCap;
    }

    public void setPayloadCap(int payloadCap) {
        int old = this.payloadCap;
        this.payloadCap = payloadCap;
        fireBeanChanged(old, payloadCap);
    }

    public DefaultTheme getDefaultTheme() {
        return defaultTheme;
    }

    public void setDefaultTheme(DefaultTheme defaultTheme) {
        DefaultTheme old = this.defaultTheme;
        this.defaultTheme = defaultTheme;
        fireBeanChanged(old, defaultTheme);
    }

    public String getWindowTitle() {
        return windowTitle;
    }

    public void setWindowTitle(String windowTitle) {
        String old = this.windowTitle;
        this.windowTitle = windowTitle;
        fireBeanChanged(old, windowTitle);
    }

    public FrequencyUnit getFrequencyUnit() {
        return frequencyUnit;
    }

    public void setFrequencyUnit(FrequencyUnit frequencyUnit) {
        FrequencyUnit old = this.frequencyUnit;
        this.frequencyUnit = frequencyUnit;
        fireBeanChanged(old, frequencyUnit);
    }

    public boolean isCheckForUpdates() {
        return checkForUpdates;
    }

    public void setCheckForUpdates(boolean checkForUpdates) {
        boolean old = this.checkForUpdates;
        this.checkForUpdates = checkForUpdates;
        fireBeanChanged(old, checkForUpdates);
    }

    public LdapConfig getLdapConfig() {
        return ldapConfig;
    }

    public void setLdapConfig(LdapConfig ldapConfig) {
        LdapConfig old = this.ldapConfig;
        this.ldapConfig = ldapConfig;
        fireBeanChanged(old, ldapConfig);
    }

    public SmtpConfig getSmtpConfig() {
        return smtpConfig;
    }

    public void setSmtpConfig(SmtpConfig smtpConfig) {
        SmtpConfig old = this.smtpConfig;
        this.smtpConfig = smtpConfig;
        fireBeanChanged(old, smtpConfig);
    }
}
