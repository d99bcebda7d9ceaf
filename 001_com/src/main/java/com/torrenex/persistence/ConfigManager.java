/*
 * Keeps the global config and the group configs in memory, mirrored to an XmlBeanStore, and tells
 * registered listeners about changes. Group configs form a hierarchy keyed by VmIdentifier. A VM's
 * settings are resolved by walking from the nearest existing group up to the root. Storing any
 * non-root group also creates missing parent groups, so the chain up to the root stays filled.
 * Non-admin writes are checked against the writable group paths before anything changes. The
 * global config is guarded by this object's monitor, the group map by its own monitor, and the
 * listener set by its own monitor.
 */
package com.torrenex.persistence;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.recording.RecordingOptions;
import com.torrenex.util.BeanChangeSet;
import com.torrenex.util.HierarchyPaths;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.GroupHierarchyWrapper;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.GuardedBy;

@Singleton
public class ConfigManager extends BeanSynchronizer {

        @GuardedBy("this")
        private GlobalConfig globalConfig;

        @GuardedBy("idToGroupConfig")
        private final Map<Long, GroupConfig> groupConfigs = new ConcurrentHashMap<>();

        /**
         * A LinkedHashSet, so listeners are notified in registration order and a listener added
         * twice is called once.
         */
        private final Set<ConfigListener> listeners = new LinkedHashSet<>();

        @Inject
        public ConfigManager(XmlBeanStore storage) {
                super(storage);
                // This runs after the field initializers, so the group map and listener set
                // already exist when loading starts.
                initialize();
        }

        public void initialize() {
                loadGlobalConfig();
                loadGroupConfigs();
        }

        public void addListener(ConfigListener listener) {
                synchronized (listeners) {
                        listeners.add(listener);
                }
        }

        public synchronized GlobalConfig getGlobalConfig(boolean obfuscate) {
                return obfuscate ? globalConfig.toObfuscatedConfig() : globalConfig;
        }

        public void setGlobalConfig(GlobalConfig config, boolean obfuscated) {
                GlobalConfig oldConfig;
                synchronized (this) {
                        oldConfig = globalConfig;
                        // The new config takes over the existing record's id, so the save below
                        // goes to the same stored record.
                        if (oldConfig != null) {
                                config.setId(oldConfig.getId());
                        }
                        this.globalConfig = config;
                        getStorage().save(GlobalConfig.class, obfuscated ? config : getGlobalConfig(true));
                        if (obfuscated) {
                                config.deobfuscate();
                        }
                }
                // Listeners are called outside the config lock and receive the previous and the
                // new instance.
                synchronized (listeners) {
                        for (ConfigListener listener : listeners) {
                                listener.onGlobalConfigChanged(oldConfig, config);
                        }
                }
        }

        public RecordingOptions getRecordingOptions(VM vm) {
                GroupHierarchyWrapper hierarchy = getHierarchyForVm(vm);
                return hierarchy.getRecordingOptions();
        }

        public void ensureGroupConfig(VmIdentifier identifier) {
                synchronized (groupConfigs) {
                        // Null and root identifiers are ignored. Only an identifier with no
                        // exactly matching config gets a default one, and its missing ancestors
                        // come from storeBean.
                        if (identifier != null && !identifier.isRoot()) {
                                if (findGroupConfig(identifier) == null) {
                                        storeBean(groupConfigs, GroupConfig.class, GroupConfig.createDefault(identifier));
                                }
                        }
                }
        }

        public GroupHierarchyWrapper getHierarchyForVm(VM vm) {
                return getGroupHierarchy(vm.getParentIdentifier());
        }

        /**
         * Builds a list that starts at the closest existing config and ends with the root.
         * Example: a VM under group a/b, where only a and the root have configs, yields [a, root].
         */
        public GroupHierarchyWrapper getGroupHierarchy(VmIdentifier identifier) {
                List<GroupConfig> groupHierarchy = new LinkedList<>();
                GroupConfig groupConfig = getEffectiveGroupConfig(identifier);
                groupHierarchy.add(groupConfig);
                // Each step moves to the effective config of the current config's parent, so
                // groups without a config are skipped.
                while (!groupConfig.isRoot()) {
                        identifier = groupConfig.getGroupIdentifier().getParent();
                        groupConfig = getEffectiveGroupConfig(identifier);
                        groupHierarchy.add(groupConfig);
                }
                return new GroupHierarchyWrapper(groupHierarchy);
        }

        /**
         * A null identifier means the root group. Otherwise the method recurses through parents
         * until a stored config is found, and ends at the root config that loading always creates.
         */
        public GroupConfig getEffectiveGroupConfig(VmIdentifier identifier) {
                if (identifier == null) {
                        identifier = VmIdentifier.ROOT_GROUP_IDENTIFIER;
                }
                GroupConfig existing = findGroupConfig(identifier);
                if (existing != null) {
                        return existing;
                } else {
                        return getEffectiveGroupConfig(identifier.getParent());
                }
        }

        /**
         * Linear scan, because the map is keyed by bean id, not by identifier. It returns the
         * first match or null.
         */
        public GroupConfig findGroupConfig(VmIdentifier identifier) {
                synchronized (groupConfigs) {
                        for (GroupConfig config : groupConfigs.values()) {
                                if (config.getGroupIdentifier().equals(identifier)) {
                                        return config;
                                }
                        }
                        return null;
                }
        }

        public List<GroupConfig> getAllGroupConfigs() {
                synchronized (groupConfigs) {
                        List<GroupConfig> result = new ArrayList<GroupConfig>(groupConfigs.values());
                        HierarchyPaths.sortByHierarchy(result);
                        return result;
                }
        }

        /**
         * Admins see every config. Other users see only the configs that
         * HierarchyPaths.containsGroup accepts for the identifiers of their readable paths. Both
         * results are sorted by hierarchy.
         */
        public List<GroupConfig> getVisibleGroupConfigs(AccessLevel accessLevel, List<String> readableGroups) {
                if (accessLevel != AccessLevel.ADMIN) {
                        List<VmIdentifier> accessibleIds = getIdentifiersByPath(readableGroups);
                        List<GroupConfig> result = new ArrayList<GroupConfig>();
                        synchronized (groupConfigs) {
                                for (GroupConfig config : groupConfigs.values()) {
                                        if (HierarchyPaths.containsGroup(config, accessibleIds)) {
                                                result.add(config);
                                        }
                                }
                        }
                        HierarchyPaths.sortByHierarchy(result);
                        return result;
                } else {
                        return getAllGroupConfigs();
                }
        }

        public void checkGroupAccess(VmIdentifier identifier, AccessLevel accessLevel, List<String> writableGroups) {
                if (accessLevel != AccessLevel.ADMIN) {
                        List<VmIdentifier> accessibleIds = getIdentifiersByPath(writableGroups);
                        checkAccess(identifier, accessibleIds);
                }
        }

        /**
         * For non-admins, every identifier in the change set must be writable. If any check fails,
         * a SecurityException is thrown before the store or the map is touched.
         */
        public void replaceGroupConfigs(BeanChangeSet<GroupConfig> changes, AccessLevel accessLevel, List<String> writableGroups) throws SecurityException {
                if (accessLevel != AccessLevel.ADMIN) {
                        List<VmIdentifier> accessibleIds = getIdentifiersByPath(writableGroups);
                        checkAccessToAll(changes.getAdded(), accessibleIds);
                        checkAccessToAll(changes.getRemoved(), accessibleIds);
                        checkAccessToAll(changes.getUpdated(), accessibleIds);
                        // Removed and updated beans are also checked against the stored config
                        // with the same id. The identifier inside the change therefore cannot be
                        // used to reach a config the caller cannot write.
                        checkStoredAccessToAll(changes.getRemoved(), accessibleIds);
                        checkStoredAccessToAll(changes.getUpdated(), accessibleIds);
                }
                synchronized (groupConfigs) {
                        syncBeans(changes, groupConfigs, GroupConfig.class);
                }
                // Listeners are notified after every sync, even an empty one.
                synchronized (listeners) {
                        for (ConfigListener listener : listeners) {
                                listener.onGroupConfigsChanged();
                        }
                }
        }

        /**
         * Maps group path strings to the identifiers of configs whose hierarchy path equals one of
         * them exactly. Paths with no config add nothing.
         */
        public List<VmIdentifier> getIdentifiersByPath(List<String> groupPaths) {
                List<VmIdentifier> result = new ArrayList<>();
                synchronized (groupConfigs) {
                        for (GroupConfig groupConfig : groupConfigs.values()) {
                                if (groupConfig != null && groupPaths.contains(groupConfig.getHierarchyPath())) {
                                        result.add(groupConfig.getGroupIdentifier());
                                }
                        }
                }
                return result;
        }

        private void checkAccessToAll(Collection<GroupConfig> groups, List<VmIdentifier> accessibleIds) {
                for (GroupConfig group : groups) {
                        checkAccess(group.getGroupIdentifier(), accessibleIds);
                }
        }

        private void checkStoredAccessToAll(Collection<GroupConfig> groups, List<VmIdentifier> accessibleIds) {
                for (GroupConfig group : groups) {
                        // A bean with no id or an unknown id has no stored version, so only its
                        // own identifier was checked above.
                        GroupConfig stored = group.getId() == null ? null : groupConfigs.get(group.getId());
                        if (stored != null) {
                                checkAccess(stored.getGroupIdentifier(), accessibleIds);
                        }
                }
        }

        private void checkAccess(VmIdentifier identifier, List<VmIdentifier> accessibleIds) {
                if (!HierarchyPaths.containsIdentifier(identifier, accessibleIds)) {
                        throw new SecurityException("Insufficient rights for modifying group config " + identifier);
                }
        }

        /**
         * Loads the first stored global config. If none is stored, a new one is created and saved
         * at once.
         */
        private synchronized void loadGlobalConfig() {
                List<GlobalConfig> configs = getStorage().findAll(GlobalConfig.class);
                if (configs.size() == 0) {
                        globalConfig = new GlobalConfig();
                        getStorage().save(GlobalConfig.class, globalConfig);
                } else {
                        // Only the first stored global config is used when several exist.
                        globalConfig = configs.get(0);
                        globalConfig.deobfuscate();
                }
        }

        /**
         * Replaces the in-memory map with the stored group configs. A default root config is
         * created if none has the root identifier, so hierarchy walks always end at a config.
         */
        private void loadGroupConfigs() {
                synchronized (groupConfigs) {
                        groupConfigs.clear();
                        for (GroupConfig group : getStorage().findAll(GroupConfig.class)) {
                                groupConfigs.put(group.getId(), group);
                        }
                        if (findGroupConfig(VmIdentifier.ROOT_GROUP_IDENTIFIER) == null) {
                                storeBean(groupConfigs, GroupConfig.class, GroupConfig.createDefault());
                        }
                }
        }

        /**
         * Saves the bean, then makes sure its parent group has a config. It creates a default
         * parent config when none exists; that nested call repeats the check for the parent's own
         * parent.
         */
        @Override
        protected <T extends AbstractXmlBean> void storeBean(Map<Long, T> beans, Class<T> beanType, T addedOrUpdated) {
                super.storeBean(beans, beanType, addedOrUpdated);
                // check if the parent exists and otherwise, create the parent
                if (addedOrUpdated instanceof GroupConfig) {
                        GroupConfig groupConfig = (GroupConfig) addedOrUpdated;
                        // A config with the root identifier has no parent, which stops the
                        // recursion.
                        if (!groupConfig.getGroupIdentifier().equals(VmIdentifier.ROOT_GROUP_IDENTIFIER)) {
                                // A null parent path is replaced with an empty path before the
                                // parent identifier is built.
                                String hierarchyPath = HierarchyPaths.parentPath(groupConfig.getHierarchyPath());
                                if (hierarchyPath == null) {
                                        hierarchyPath = "";
                                }
                                VmIdentifier parentIdentifier = new VmIdentifier(hierarchyPath, VmType.GROUP);
                                // The parent is looked up in the group map whatever map was passed
                                // in, so it finds configs saved earlier in the same sync.
                                GroupConfig parentConfig = HierarchyPaths.findByIdentifier(parentIdentifier, groupConfigs.values());
                                if (parentConfig == null) {
                                        parentConfig = GroupConfig.createDefault(parentIdentifier);
                                        storeBean(groupConfigs, GroupConfig.class, parentConfig);
                                }
                        }
                }
        }

        @Override
        protected <T extends AbstractXmlBean> Collection<T> asCollection(Collection<T> source) {
                List<T> result = new ArrayList<>(source);
                // Added and updated beans are stored in the order HierarchyPaths.sortByHierarchy
                // gives. The cast to a GroupConfig list holds because this class syncs only
                // GroupConfig beans.
                HierarchyPaths.sortByHierarchy((List<GroupConfig>) (List<?>) result);
                return result;
        }
}
