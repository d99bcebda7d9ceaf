/*
 * Decides for each class name how a stack frame appears in a sampled call tree: as its own node
 * (UNFILTERED), collapsed into one node per run (COMPACT), or dropped (IGNORE). create picks one
 * of two strategies from the sampling mode: a list of include prefixes, or a configured prefix
 * table. Both apply the fixed ignored prefixes from SamplerThread. lookup caches each result for
 * the life of the filter, and SamplerThread.configure replaces the filter as a whole.
 */
package com.torrenex.agent.calltree;

import com.torrenex.agent.calltree.SamplerThread.FilterMode;
import com.torrenex.agent.config.recording.FilterEntry;
import com.torrenex.agent.config.recording.FilterType;
import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.agent.config.recording.SamplingMode;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.util.FilterMap;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

abstract class SamplingFilter {
    
    public static SamplingFilter create(SamplingOptions samplingOptions, boolean dnsResolve) {
        if (samplingOptions.getSamplingMode() == SamplingMode.INCLUSIVE) {
            return new InclusiveFilter(samplingOptions, dnsResolve);
        } else {
            return new TableFilter(samplingOptions, dnsResolve);
        }
    }

    /**
     * Keys are compared by reference, so a name held in a different String instance is classified
     * again and cached as a separate entry.
     */
    private final Map<String, FilterMode> filterCache = new IdentityHashMap<String, SamplerThread.FilterMode>();
    
    public final int overdueMinimumSamplingSeconds;
    public final boolean enabled;

    /**
     * Both subclasses pass the dnsResolve argument of create as enabled, which SamplerThread
     * checks before scheduling samples.
     */
    protected SamplingFilter(int minimumSamplingSeconds, boolean enabled) {
        this.overdueMinimumSamplingSeconds = minimumSamplingSeconds;
        this.enabled = enabled;
    }
    
    private static void addDefaultIgnores(FilterMap<FilterType> filterTable) {
        for (String ignore : SamplerThread.ignoredPrefixes) {
            filterTable.put(ignore, FilterType.IGNORE);
        }
    }
    
    public final FilterMode lookup(String className) {
        FilterMode mode = filterCache.get(className);
        if (mode == null) {
            // Both classify implementations always return a mode, so each cached name instance is
            // classified once.
            mode = classify(className);
            filterCache.put(className, mode);
        }
        return mode;
    }
    

    protected abstract FilterMode classify(String className);

    private static class InclusiveFilter extends SamplingFilter {
        private final String[] includePrefixes;

        private InclusiveFilter(SamplingOptions samplingOptions, boolean dnsResolve) {
            super(samplingOptions.getOverdueMinimumSamplingSeconds(), dnsResolve);
            List<PackageEntry> packages = samplingOptions.getIncludeEntries();
            includePrefixes = new String[packages.size()];
            for (int i = 0; i < includePrefixes.length; i++) {
                includePrefixes[i] = packages.get(i).getContent();
            }
        }

        @Override
        protected FilterMode classify(String className) {
            // Ignored prefixes are checked first, so a class under both an ignored and an included
            // prefix is dropped.
            for (String ignore : SamplerThread.ignoredPrefixes) {
                if (className.startsWith(ignore)) {
                    return FilterMode.IGNORE;
                }
            }
            
            for (String startPackage : includePrefixes) {
                if (className.startsWith(startPackage)) {
                    return FilterMode.UNFILTERED;
                }
            }
            // Classes outside every include prefix are collapsed, not dropped; with an empty
            // include list, every class that is not ignored is COMPACT.
            return FilterMode.COMPACT;
        }
    }
    
    private static class TableFilter extends SamplingFilter {
        private final FilterMap<FilterType> filterTable;

        private TableFilter(SamplingOptions samplingOptions, boolean dnsResolve) {
            super(samplingOptions.getOverdueMinimumSamplingSeconds(), dnsResolve);
            FilterMap<FilterType> filterTable = new FilterMap<FilterType>();
            for (FilterEntry filterEntry : samplingOptions.getFilterEntries()) {
                filterTable.put(filterEntry.getContent(), filterEntry.getFilterType());
            }

            // The default ignores are added after the configured entries.
            addDefaultIgnores(filterTable);
            
           
            this.filterTable = filterTable;
        }

        @Override
        protected FilterMode classify(String k) {
            // With no entry found for the name, the frame is kept; an IGNORE entry drops it, and
            // any other filter type collapses it.
            FilterType type = filterTable.findByPrefix(k);
            if (type == null) {
                return FilterMode.UNFILTERED;
            } else if (type == FilterType.IGNORE) {
                return FilterMode.IGNORE;
            } else {
                return FilterMode.COMPACT;
            }
        }
    }

}
