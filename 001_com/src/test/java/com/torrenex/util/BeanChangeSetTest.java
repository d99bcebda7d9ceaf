package com.torrenex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.torrenex.agent.config.recording.HttpProbeConfig;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class BeanChangeSetTest {

    /** New beans lose their ids so that the store assigns fresh ones; modified beans keep theirs. */
    @Test
    void addedBeansGetNewIdsAndUpdatedKeepTheirs() {
        HttpProbeConfig modified = bean(1L);
        HttpProbeConfig removed = bean(2L);
        HttpProbeConfig added = bean(3L);

        BeanChangeSet<HttpProbeConfig> changes = new BeanChangeSet<>(Collections.singletonList(modified),
                Collections.singletonList(removed), Collections.singletonList(added), HttpProbeConfig.class);

        assertEquals(Collections.singletonList(added), changes.getAdded());
        assertEquals(Collections.singletonList(modified), changes.getUpdated());
        assertNull(added.getId());
        assertEquals(1L, modified.getId());
        assertEquals(2L, removed.getId());
        List<HttpProbeConfig> saved = Lists.newArrayList(changes.getAddedAndUpdated());
        assertEquals(Lists.newArrayList(added, modified), saved);
        assertFalse(changes.isEmpty());
        assertTrue(new BeanChangeSet<>(Collections.<HttpProbeConfig>emptyList(), Collections.<HttpProbeConfig>emptyList(),
                Collections.<HttpProbeConfig>emptyList(), HttpProbeConfig.class).isEmpty());
    }

    private static HttpProbeConfig bean(long id) {
        HttpProbeConfig bean = new HttpProbeConfig();
        bean.setId(id);
        return bean;
    }
}
