package com.torrenex.data.config.triggers;

import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.transactions.ComparisonType;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Fires on transaction policy events of the selected kinds whose transaction name matches the
 * filter.
 */
public class PolicyTrigger extends DataTrigger {
    private ComparisonType comparisonType = ComparisonType.WILDCARD;
    private String filter = "*";
    private Boolean normal = false;
    private Boolean slow = false;
    private Boolean verySlow = true;
    private Boolean error = true;
    private Boolean overdue = true;

    @BeanConstructor
    public PolicyTrigger() {
    }

    @Override
    public TriggerType getTriggerType() {
        return TriggerType.POLICY;
    }

    @Override
    public String getDescription() {
        return "Policy events for \"" + filter + "\" " + getCount() + " times per " + getInterval();
    }

    public boolean matches(String name) {
        if (filter == null || name == null) {
            return false;
        }
        if (comparisonType == ComparisonType.REGEX) {
            return Pattern.compile(filter).matcher(name).matches();
        }
        StringBuilder regex = new StringBuilder();
        for (char c : filter.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return name.matches(regex.toString());
    }

    /**
     * Same counter and same filter: the other trigger can take this one's place.
     */
    public boolean isReplaceable(PolicyTrigger other) {
        return isIdenticalCounterType(other) && comparisonType == other.comparisonType && Objects.equals(filter, other.filter)
                && isNormal() == other.isNormal() && isSlow() == other.isSlow() && isVerySlow() == other.isVerySlow()
                && isError() == other.isError() && isOverdue() == other.isOverdue();
    }

    public boolean isNormal() {
        return Boolean.TRUE.equals(normal);
    }

    public boolean isSlow() {
        return Boolean.TRUE.equals(slow);
    }

    public boolean isVerySlow() {
        return Boolean.TRUE.equals(verySlow);
    }

    public boolean isError() {
        return Boolean.TRUE.equals(error);
    }

    public boolean isOverdue() {
        return Boolean.TRUE.equals(overdue);
    }

    public ComparisonType getComparisonType() {
        return comparisonType;
    }

    public void setComparisonType(ComparisonType comparisonType) {
        ComparisonType old = this.comparisonType;
        this.comparisonType = comparisonType;
        fireBeanChanged(old, comparisonType);
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        String old = this.filter;
        this.filter = filter;
        fireBeanChanged(old, filter);
    }

    public Boolean getNormal() {
        return normal;
    }

    public void setNormal(Boolean normal) {
        Boolean old = this.normal;
        this.normal = normal;
        fireBeanChanged(old, normal);
    }

    public Boolean getSlow() {
        return slow;
    }

    public void setSlow(Boolean slow) {
        Boolean old = this.slow;
        this.slow = slow;
        fireBeanChanged(old, slow);
    }

    public Boolean getVerySlow() {
        return verySlow;
    }

    public void setVerySlow(Boolean verySlow) {
        Boolean old = this.verySlow;
        this.verySlow = verySlow;
        fireBeanChanged(old, verySlow);
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        Boolean old = this.error;
        this.error = error;
        fireBeanChanged(old, error);
    }

    public Boolean getOverdue() {
        return overdue;
    }

    public void setOverdue(Boolean overdue) {
        Boolean old = this.overdue;
        this.overdue = overdue;
        fireBeanChanged(old, overdue);
    }
}
