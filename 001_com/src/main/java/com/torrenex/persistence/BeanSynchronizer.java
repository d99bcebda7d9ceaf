/*
 * Applies a change set of removed, added and updated XML beans to two places: an in-memory map
 * keyed by bean id, and an XmlBeanStore. Subclasses pass in their own map and bean class. They can
 * override asCollection to reorder beans before storing, or storeBean to do more after each save.
 */
package com.torrenex.persistence;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.util.BeanChangeSet;

import java.util.Collection;
import java.util.Map;

public abstract class BeanSynchronizer {
        private XmlBeanStore storage;

        protected BeanSynchronizer(XmlBeanStore storage) {
                this.storage = storage;
        }

        protected XmlBeanStore getStorage() {
                return storage;
        }

        /**
         * Removals run first, then additions, then updates. A removed bean is skipped, and not
         * deleted from storage, if its id is null or not in the map.
         */
        protected <T extends AbstractXmlBean> void syncBeans(BeanChangeSet<T> changes, Map<Long, T> beans, Class<T> beanType) {
                for (AbstractXmlBean removedGroupId : changes.getRemoved()) {
                        Long id = removedGroupId.getId();
                        if (id != null && beans.get(id) != null) {
                                beans.remove(id);
                                storage.deleteById(beanType, id.longValue());
                        }
                }
                for (AbstractXmlBean added : asCollection(changes.getAdded())) {
                        storeBean(beans, beanType, (T) added);
                }
                for (AbstractXmlBean updated : asCollection(changes.getUpdated())) {
                        storeBean(beans, beanType, (T) updated);
                }
        }

        /**
         * Returns the source unchanged; an override can return a reordered copy instead.
         */
        protected <T extends AbstractXmlBean> Collection<T> asCollection(Collection<T> source) {
                return source;
        }

        protected <T extends AbstractXmlBean> void storeBean(Map<Long, T> beans, Class<T> beanType, T addedOrUpdated) {
                storage.save(beanType, addedOrUpdated);
                // The id is read only after saving. A bean that still has no id is saved but left
                // out of the map.
                if (addedOrUpdated.getId() != null) {
                        beans.put(addedOrUpdated.getId(), addedOrUpdated);
                }
        }
}
