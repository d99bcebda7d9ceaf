package com.torrenex.web.views.dashboard.problems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.data.dashboard.DashboardTransaction;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProblemsTotalsTest {

    private static DashboardTransaction transaction(String name, long normal, long slow, long error) {
        DashboardTransaction t = new DashboardTransaction(name, TransactionType.WEB);
        t.count(TransactionTreePolicyType.NORMAL, normal, 0);
        t.count(TransactionTreePolicyType.SLOW, slow, 0);
        t.count(TransactionTreePolicyType.ERROR, error, 0);
        return t;
    }

    /**
     * The problem bars scale against the largest event count and the largest event share of the
     * rows shown, whichever rows they come from, and a new set of rows replaces both maxima.
     */
    @Test
    void totalsAreTheMaximaOfTheShownRows() {
        ProblemsTotals totals = new ProblemsTotals();
        DashboardTransaction many = transaction("/many", 90, 10, 0);
        DashboardTransaction share = transaction("/share", 2, 0, 6);
        totals.setItems(Arrays.asList(new ProblemItem(totals, many, PolicyEventType.SLOW),
                new ProblemItem(totals, share, PolicyEventType.ERROR)));
        assertEquals(10, totals.getMaxCount());
        assertEquals(0.75, totals.getMaxFraction(), 1e-9);

        totals.setItems(Arrays.asList(new ProblemItem(totals, many, PolicyEventType.SLOW)));
        assertEquals(10, totals.getMaxCount());
        assertEquals(0.1, totals.getMaxFraction(), 1e-9);
    }
}
