package com.torrenex.web.views.data.common.treeitems;

import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;

/**
 * A tree row that belongs to a policy (normal, slow, very slow, error); the grid styles it by it.
 */
public interface PolicyTyped {

	TransactionTreePolicyType getPolicyType();
}
