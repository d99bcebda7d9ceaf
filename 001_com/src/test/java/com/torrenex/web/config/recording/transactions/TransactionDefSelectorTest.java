package com.torrenex.web.config.recording.transactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.config.transactions.PolicySubDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.selector.treegrid.SelectableTreeGrid;
import com.vaadin.data.TreeData;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The business transaction list of a group: each def is shown under the node of its type, a
 * policy specialization under its def, and saving stores the defs alone with their
 * specializations inside them.
 */
class TransactionDefSelectorTest {

	/** Held here: the current UI is only weakly referenced. */
	private final TorrenexApplication app = new TorrenexApplication();

	@AfterEach
	void clearUi() {
		UI.setCurrent(null);
	}

	@Test
	void defsSitUnderTheirTypeAndSpecializationsAreSavedInTheirDef() {
		UI.setCurrent(app);
		GroupConfig config = GroupConfig.createDefault();
		TransactionDef web = TransactionKind.WEB.createDefaultDef();
		web.getPolicySubDefs().add(new PolicySubDef(web));
		config.getTransactionSettings().setTransactionDefs(new ArrayList<>(List.of(web)));

		TransactionDefSelector selector = new TransactionDefSelector(config);
		TreeData<TransactionDef> tree = ((SelectableTreeGrid<TransactionDef>) selector.getGrid()).getHierarchicalDataProvider().getTreeData();
		assertEquals(TransactionKind.values().length, tree.getRootItems().size());
		TransactionDef webNode = tree.getRootItems().get(TransactionKind.WEB.ordinal());
		TransactionDef loaded = tree.getChildren(webNode).get(0);
		assertEquals(web.getDisplayName(), loaded.getDisplayName());
		assertTrue(tree.getChildren(loaded).get(0) instanceof PolicySubDefNode);

		// a change makes the selector write its defs into the group config
		selector.fireChanged();
		selector.save();
		List<TransactionDef> saved = config.getTransactionSettings().getTransactionDefs();
		assertEquals(1, saved.size());
		assertEquals(1, saved.get(0).getPolicySubDefs().size());
	}
}
