/*
 * Dashboard panel that turns a collection of transactions into problem items for its ProblemsView,
 * using the user's per-event-type threshold settings, and opens ProblemsConfigWindow to edit those
 * settings. The view built in createContent is the one that updateProblems later casts getContent
 * to.
 */
package com.torrenex.web.views.dashboard.problems;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.user.viewsettings.ProblemPolicyEventConfig;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.views.dashboard.DashboardView;
import com.torrenex.web.views.dashboard.GridDashboardComponent;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ProblemsComponent extends GridDashboardComponent {

  public static final String COMPONENT_ID = "problemsComponent";
  public static final String CONFIGURE_ID = "configureProblems";

  public ProblemsComponent(DashboardView dashboardView) {
    super(dashboardView);
  }

  @Override
  @NotNull
  protected String getComponentId() {
    return COMPONENT_ID;
  }

  @Override
  @NotNull
  protected String getConfigureButtonId() {
    return CONFIGURE_ID;
  }

  @NotNull
  protected ProblemsView createView(DashboardView dashboardView) {
    return new ProblemsView(dashboardView);
  }

  @Override
  @NotNull
  protected ButtonDialog getConfigureAction() {
    return new ProblemsConfigWindow(this);
  }

  /**
   * Each selected event type is checked against each transaction, so one transaction may yield
   * several items; the resulting list replaces the view's problems.
   */
  public void updateProblems(Collection<DashboardTransaction> transactions) {
    final ProblemsView problemsView = (ProblemsView)getContent();
    final List<ProblemItem> problems = new ArrayList<>();
    final List<ProblemPolicyEventConfig> policyEventTypes = getDashboardSettings().getProblemPolicyEventTypes();
    for(DashboardTransaction t : transactions) {
      for(ProblemPolicyEventConfig eventConfig : policyEventTypes) {
        if (!eventConfig.isSelected()) {
          continue;
        }
        final PolicyEventType eventType = eventConfig.getPolicyEventType();
        long eventCount = t.getCount(eventType);
        long totalCount = t.getTotalCount();
        // All three conditions must hold, and both thresholds are strict. With an absolute
        // threshold of 10 and a percentage threshold of 5, 30 events out of 400 (7.5%) qualify,
        // while exactly 10 events or exactly 5% do not. The totalCount check runs before the
        // division and so guards it.
        if (eventCount > eventConfig.getAbsoluteThreshold()
            && totalCount>0
            && 100.0f * eventCount / totalCount > eventConfig.getPercentageThreshold()) {
          problems.add(new ProblemItem(problemsView.getTotals(), t, eventType));
        }
      }
    }
    problemsView.setProblems(problems);
  }

  @Override
  @NotNull
  protected Component createContent(DashboardView dashboardView) {
    return createView(dashboardView);
  }

}
