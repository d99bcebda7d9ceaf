/*
 * Pairs one dashboard transaction with one policy event type as a problem entry and renders it as
 * a horizontal bar. The event count and its share of the transaction's total count feed both the
 * label and the bar length, and the bar length is scaled against maxima from the ProblemsTotals
 * object passed in at construction. Whether the count or the percentage leads is read from the
 * current user's dashboard settings at each render, so a settings change shows up without
 * rebuilding the item.
 */
package com.torrenex.web.views.dashboard.problems;

import com.welneria.framework.events.NumberUtil;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.user.viewsettings.ProblemPolicyPrimaryMeasure;
import com.torrenex.vaadin.shared.HorizontalBarState;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.ThemeColors;
import com.torrenex.web.views.dashboard.transactions.TransactionItem;
import com.torrenex.web.views.widgets.NumberFormatter;
import com.vaadin.addon.charts.model.style.SolidColor;

import org.jetbrains.annotations.NotNull;

public class ProblemItem extends TransactionItem {

  private ProblemsTotals totals;
  private PolicyEventType policyEventType;

  public ProblemItem(ProblemsTotals totals, DashboardTransaction transaction, PolicyEventType policyEventType) {
    super(transaction);
    this.totals = totals;
    this.policyEventType = policyEventType;
  }

  public PolicyEventType getPolicyEventType() {
    return policyEventType;
  }

  public long getEventCount() {
    return getTransaction().getCount(policyEventType);
  }

  /**
   * Share of the transaction's total count, from 0 to 1 when the event count lies within the
   * total; ProblemsComponent.updateProblems builds items only for transactions whose total count
   * is positive.
   */
  public double getCountFraction() {
    return (1.0*getEventCount())/getTransaction().getTotalCount();
  }

  // Rendering for bar chart

  public HorizontalBarState toBarState() {
    HorizontalBarState result = new HorizontalBarState();
    result.label = buildLabel();
    result.fraction = computeBarFraction();
    result.backgroundColor = colorFor(policyEventType);
    return result;
  }

  /**
   * Bar length relative to the largest problem in the totals. For example, ABSOLUTE with 30 events
   * against a maximum of 120 gives 0.25, and PERCENTAGE with a 5% share against a largest share of
   * 20% also gives 0.25; a zero maximum gives the divisor 1 or the result 0 instead of dividing by
   * zero.
   */
  private float computeBarFraction() {
    ProblemPolicyPrimaryMeasure measure = getPrimaryMeasure();
    switch(measure) {
      case ABSOLUTE: {
        long max = totals.getMaxCount();
        return 1.0f * getEventCount() / Math.max(1L, max);
      }
      case PERCENTAGE: {
        double max = totals.getMaxFraction();
        if (max == 0) {
          return 0;
        }
        return (float)(getCountFraction() / max);
      }
      default:
        throw new RuntimeException(measure.name());
    }
  }

  private ProblemPolicyPrimaryMeasure getPrimaryMeasure() {
    return TorrenexApplication.getInstance().getUser().getViewSettings().getDashboardSettings().getProblemPolicyPrimaryMeasure();
  }

  @NotNull
  private String buildLabel() {
    StringBuilder result = new StringBuilder();
    String firstMeasure;
    String secondMeasure;
    ProblemPolicyPrimaryMeasure primary = getPrimaryMeasure();
    String count = NumberFormatter.formatNumber(getEventCount());
    double fraction = getCountFraction();
    // A share of 1.0 or more is shown as a plain 100 instead of going through formatDecimal.
    String percentage = fraction>=1.0 ? "100" : NumberUtil.formatDecimal(100.0*fraction, 2);
    percentage = percentage + " %";

    switch(primary) {
      case ABSOLUTE:
        firstMeasure = count;
        secondMeasure = percentage;
        break;

      case PERCENTAGE:
        firstMeasure = percentage;
        secondMeasure = count;
        break;

      default:
        throw new RuntimeException(primary.name());
    }
    // The label reads "<primary> (<secondary>) <qualifier>", so with ABSOLUTE the count comes
    // first and the percentage follows in parentheses.
    result.append(firstMeasure);
    result.append(" (");
    result.append(secondMeasure);
    result.append(") ");
    result.append(policyEventType.getTransactionCountQualifier());
    return result.toString();
  }

  private static String colorFor(PolicyEventType eventType) {
    final SolidColor color = ThemeColors.getEventColor(eventType);
    // An event type without a theme color gets an empty background color string.
    return color!=null ? color.toString() : "";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Equality adds the event type to the transaction-level check, so one transaction that
    // violates two policies yields two distinct items.
    if (!super.equals(o)) return false;
    ProblemItem that = (ProblemItem) o;
    if (policyEventType != that.policyEventType) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + policyEventType.hashCode();
    return result;
  }

}
