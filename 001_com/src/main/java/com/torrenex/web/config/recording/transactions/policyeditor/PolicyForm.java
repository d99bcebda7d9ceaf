/*
 * Concrete form for the base Policy type, adding no optional fields.
 */
package com.torrenex.web.config.recording.transactions.policyeditor;

import com.torrenex.agent.config.transactions.Policy;

public class PolicyForm extends AbstractPolicyForm<Policy> {
}
