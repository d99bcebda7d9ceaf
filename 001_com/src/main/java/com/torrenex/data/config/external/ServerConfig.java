package com.torrenex.data.config.external;

import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.config.sets.ActionSet;
import com.torrenex.data.config.sets.FilterSet;
import com.torrenex.data.config.sets.ThresholdSet;
import com.torrenex.data.config.sets.TransactionDefSet;
import com.torrenex.data.config.sets.TriggerSet;
import com.torrenex.data.user.LicenseKey;
import com.torrenex.data.user.User;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The server-wide part of an exported server configuration.
 */
public class ServerConfig implements ExternalConfig {
    private GlobalConfig globalConfig;
    private Collection<User> users = new ArrayList<>();
    private Collection<LicenseKey> licenseKeys = new ArrayList<>();
    private Collection<ActionSet> actionSets = new ArrayList<>();
    private Collection<FilterSet> filterSets = new ArrayList<>();
    private Collection<ThresholdSet> thresholdSets = new ArrayList<>();
    private Collection<TransactionDefSet> transactionDefSets = new ArrayList<>();
    private Collection<TriggerSet> triggerSets = new ArrayList<>();

    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    public void setGlobalConfig(GlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
    }

    public Collection<User> getUsers() {
        return users;
    }

    public void setUsers(Collection<User> users) {
        this.users = users;
    }

    public Collection<LicenseKey> getLicenseKeys() {
        return licenseKeys;
    }

    public void setLicenseKeys(Collection<LicenseKey> licenseKeys) {
        this.licenseKeys = licenseKeys;
    }

    public Collection<ActionSet> getActionSets() {
        return actionSets;
    }

    public void setActionSets(Collection<ActionSet> actionSets) {
        this.actionSets = actionSets;
    }

    public Collection<FilterSet> getFilterSets() {
        return filterSets;
    }

    public void setFilterSets(Collection<FilterSet> filterSets) {
        this.filterSets = filterSets;
    }

    public Collection<ThresholdSet> getThresholdSets() {
        return thresholdSets;
    }

    public void setThresholdSets(Collection<ThresholdSet> thresholdSets) {
        this.thresholdSets = thresholdSets;
    }

    public Collection<TransactionDefSet> getTransactionDefSets() {
        return transactionDefSets;
    }

    public void setTransactionDefSets(Collection<TransactionDefSet> transactionDefSets) {
        this.transactionDefSets = transactionDefSets;
    }

    public Collection<TriggerSet> getTriggerSets() {
        return triggerSets;
    }

    public void setTriggerSets(Collection<TriggerSet> triggerSets) {
        this.triggerSets = triggerSets;
    }
}
