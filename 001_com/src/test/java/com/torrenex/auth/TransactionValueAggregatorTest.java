package com.torrenex.auth;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeIdentifier;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.remote.api.AgentService;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TransactionValueAggregatorTest {

    @Test
    void identifierAggregatorFindsTheRootsChildWithThatIdentifier() throws Exception {
        TransactionTree root = new TransactionTree();
        TransactionTree slow = root.createChild(new TransactionTree("/shop", TransactionType.WEB, TransactionTreePolicyType.SLOW.getTypeString()));
        slow.addCount(3);
        slow.addTime(900);
        TransactionTreeData data = new TransactionTreeData(null, null, new long[0], 0, 100, root, false, false);
        AgentService vm = (AgentService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AgentService.class},
                (proxy, method, args) -> method.getName().equals("getTransactionTree") ? data : null);

        TransactionValueAggregator.IdentifierAggregator aggregator = new TransactionValueAggregator.IdentifierAggregator(
                new TransactionTreeIdentifier("/shop", TransactionType.WEB, TransactionTreePolicyType.SLOW.ordinal()));
        assertEquals(3L, aggregator.aggregate(vm, null, TransactionTreeValueType.COUNT));
        assertEquals(300L, aggregator.aggregate(vm, null, TransactionTreeValueType.AVERAGE));
    }
}
