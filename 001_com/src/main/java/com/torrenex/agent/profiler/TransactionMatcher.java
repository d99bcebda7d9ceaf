/*
 * Picks, for a transaction name, the first definition that names it and the first that applies a
 * policy from an ordered list. forTransactions inspects the leading match-all definitions: if the
 * answer cannot depend on the name it returns a FixedTransactionMatcher, otherwise a
 * CachingTransactionMatcher that scans the list per name and caches each result in a
 * ConcurrentHashMap. A discard definition reached before any naming match ends the search and
 * yields a match with null naming and policy.
 */
package com.torrenex.agent.profiler;

import com.torrenex.agent.config.transactions.WildcardTransactionDef;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TransactionMatcher<T extends WildcardTransactionDef> {

	public static class TransactionMatch<T extends WildcardTransactionDef> {
		public T naming;
		public T policy;

		public TransactionMatch(T naming, T policy) {
			this.naming = naming;
			this.policy = policy;
		}
	}

	public static class CachingTransactionMatcher<T extends WildcardTransactionDef> extends TransactionMatcher<T> {

		private final List<T> defs;
		private final Map<String, TransactionMatch<T>> cache = new ConcurrentHashMap<String, TransactionMatch<T>>();

		private CachingTransactionMatcher(List<T> defs) {
			this.defs = defs;
		}

		@Override
		public TransactionMatch<T> match(String name) {
			TransactionMatch<T> match = cache.get(name);
			if (match == null) {
				T naming = null;
				T policy = null;
				// The scan stops once both slots are filled and earlier definitions win; e.g. with
				// A policy-only, B naming-only and C both, all matching, naming is B and policy is
				// A.
				for (int i = 0; i < defs.size() && (naming == null || policy == null); i++) {
					T d = defs.get(i);
					if (d.matches(name)) {
						// A discard reached before a naming match ends the scan; any policy
						// already found is dropped, because a null naming yields NO_MATCH below.
						if (naming == null && d.isDiscard()) {
							break;
						}
						if (policy == null && d.isPolicyActive()) {
							policy = d;
						}
						if (naming == null && d.isNamingActive()) {
							naming = d;
						}
					}
				}
				if (naming == null) {
					// All names without a naming match share this instance, whose naming and
					// policy are both null.
					match = NO_MATCH;
				} else {
					match = new TransactionMatch<T>(naming, policy);
				}
				// Concurrent misses for the same name may both scan; each stores an equivalent
				// result.
				cache.put(name, match);
				return match;
			} else {
				return match;
			}
		}

	}

	public static class FixedTransactionMatcher<T extends WildcardTransactionDef> extends TransactionMatcher<T> {

		private final TransactionMatch<T> result;

		public FixedTransactionMatcher(T naming, T policy) {
			this.result = new TransactionMatch<T>(naming, policy);
		}

		@Override
		public TransactionMatch<T> match(String name) {
			return result;
		}

	}

	public static <K extends WildcardTransactionDef> TransactionMatcher<K> forTransactions(List<K> defs) {
		K namingAllMatcher = null;
		K policyAllMatcher = null;
		// Only leading match-all definitions can be settled without the name; the first
		// name-dependent definition that could still change an unfilled slot forces the caching
		// matcher.
		for (int i = 0; i < defs.size() && (namingAllMatcher == null || policyAllMatcher == null); i++) {
			K d = defs.get(i);
			if (d.isMatchesAll()) {
				if (namingAllMatcher == null && d.isDiscard()) {
					// A match-all discard ahead of any naming match means no name ever gets a
					// naming or policy.
					return new FixedTransactionMatcher<K>(null, null);
				}
				if (policyAllMatcher == null && d.isPolicyActive()) {
					policyAllMatcher = d;
				}
				if (namingAllMatcher == null && d.isNamingActive()) {
					namingAllMatcher = d;
				}
			} else {
				if (namingAllMatcher == null && (d.isDiscard() || d.isNamingActive())) {
					return new CachingTransactionMatcher<K>(defs);
				}
				if (policyAllMatcher == null && d.isPolicyActive()) {
					return new CachingTransactionMatcher<K>(defs);
				}
			}
		}
		// Reached when match-all definitions fill every slot, or the list ends with no
		// name-dependent definition able to change an unfilled slot; e.g. an empty list gives a
		// fixed match with both null.
		return new FixedTransactionMatcher<K>(namingAllMatcher, policyAllMatcher);
	}

	private static final TransactionMatch NO_MATCH = new TransactionMatch(null, null);

	public abstract TransactionMatch<T> match(String name);

}
