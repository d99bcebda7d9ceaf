/*
 * Decides whether a string passes a pattern filter, and writes the filter's settings to a
 * DataOutput. prepare builds a PatternMatcher for the match type and falls back to one that never
 * matches if building fails. prepare must run before any non-null string is tested, since matcher
 * is set only there. Each match result is inverted when exclude is set. acceptsRequest caches
 * verdicts per descriptor index, while accepts always recomputes.
 */
package com.torrenex.agent.base.payload;

import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.util.GlobMatcher;
import com.torrenex.agent.base.util.collections.primitive.ArrayResultCache;
import com.torrenex.agent.base.util.collections.primitive.ResultCache;

import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayloadFilter implements PatternHolder {

    /**
     * Shared default: no pattern, case-sensitive EQUALS, with exclude set. write falls back to it
     * for a null filter, and because its pattern is null it writes just the false flag.
     */
    public static final PayloadFilter DEFAULT = new PayloadFilter(null, true, PayloadMatchType.EQUALS, true);

    /**
     * Cache states. 0 means nothing is cached for an id, which is what the zero check in
     * matchCached relies on.
     */
    private static final int STATE_UNKNOWN = 0;
    private final static int STATE_ACCEPTED = 1;
    private final static int STATE_REJECTED = 2;

    private final String pattern;
    private final boolean exclude;
    private final boolean caseSensitive;
    private final PayloadMatchType matchType;
    /**
     * Per-descriptor-index verdict cache, filled only through acceptsRequest.
     */
    private transient ResultCache cache = new ArrayResultCache();

    private transient PatternMatcher matcher;

    public PayloadFilter(final String pattern, final boolean caseSensitive, final PayloadMatchType matchType, final boolean exclude) {
        this.pattern = pattern;
        this.caseSensitive = caseSensitive;
        this.matchType = matchType;
        this.exclude = exclude;
    }

    @Override
    public String getPattern() {
        return pattern;
    }

    private void writeFields(DataOutput dos) throws IOException {
        // Layout: a presence flag, then the pattern as modified UTF-8, the case flag, the
        // match-type code and the exclude flag. The CONTAINS code is written when matchType is
        // null. A null or empty pattern writes only the false flag.
        if (pattern != null && pattern.length() != 0) {
            dos.writeBoolean(true);
            dos.writeUTF(pattern);
            dos.writeBoolean(caseSensitive);
            dos.writeInt(matchType != null ? matchType.getCode() : PayloadMatchType.CONTAINS.getCode());
            dos.writeBoolean(exclude);
        } else {
            dos.writeBoolean(false);
        }
    }

    public static void write(final DataOutput dos, final PayloadFilter payloadFilter) throws IOException {
        if (payloadFilter != null) {
            payloadFilter.writeFields(dos);
        } else {
            DEFAULT.writeFields(dos);
        }
    }

    public static boolean acceptsRequest(final PayloadFilter payloadFilter, final Descriptor payload) {
        // A missing payload or a missing filter accepts everything.
        if (payload == null || payloadFilter == null) {
            return true;
        } else {
            return payloadFilter.matchCached(payload.getIndex(), payload.getName(), true);
        }
    }

    public boolean accepts(final String value) {
        // useCache is false, so the STATE_UNKNOWN id is never read or stored and every call runs
        // the matcher.
        return matchCached(STATE_UNKNOWN, value, false);
    }

    /**
     * When caching, looks up the id first; on a miss it runs the matcher, applies exclude and
     * stores the verdict. Example with exclude set and CONTAINS foo: foobar matches, is flipped to
     * rejected and cached as STATE_REJECTED. A null string always ends rejected: with exclude it
     * starts true and is flipped, and without exclude it starts false.
     */
    private boolean matchCached(final int id, final String str, boolean useCache) {
        int state = useCache ? cache.get(id) : 0;
        if (state == 0) {
            boolean result = str != null ? matcher.matches(str) : exclude;
            if (exclude) {
                result = !result;
            }
            if (useCache) {
                cache.put(id, result ? STATE_ACCEPTED : STATE_REJECTED);
            }
            return result;
        } else {
            return state == STATE_ACCEPTED;
        }
    }

    public PayloadFilter prepare() {
        try {
            this.matcher = createMatcher();
        } catch (Throwable t) {
            // Build failures are printed only when the Boolean system property checked here is
            // true. Examples include invalid regex syntax, a null match type reaching the switch,
            // or a null pattern in the contains or regexp constructors.
            if (Boolean.getBoolean("zendeno.debugPayloadFilter")) {
                t.printStackTrace();
            }
            // With this matcher and exclude set, every non-null string is accepted, since each
            // false match is inverted.
            this.matcher = new NoMatchMatcher(pattern, caseSensitive);
        }
        return this;
    }

    private PatternMatcher createMatcher() {
        switch (matchType) {
            case CONTAINS: {
                return new ContainsMatcher(pattern, caseSensitive);
            }
            case STARTS_WITH: {
                return new StartsWithMatcher(pattern, caseSensitive);
            }
            case ENDS_WITH: {
                return new EndsWithMatcher(pattern, caseSensitive);
            }
            case EQUALS: {
                return new EqualsMatcher(pattern, caseSensitive);
            }
            case WILDCARD: {
                return new WildcardMatcher(pattern, caseSensitive);
            }
            case REGEXP: {
                return new RegexpMatcher(pattern, caseSensitive);
            }
            default: return new EqualsMatcher(pattern, caseSensitive);
        }
    }

    private static abstract class PatternMatcher {

        protected final String pattern;
        protected final boolean caseSensitive;

        protected PatternMatcher(final String pattern, final boolean caseSensitive) {
            this.pattern = pattern;
            this.caseSensitive = caseSensitive;
        }

        public abstract boolean matches(String str);
    }

    private static class StartsWithMatcher extends PatternMatcher {

        public StartsWithMatcher(final String pattern, final boolean caseSensitive) {
            super(pattern, caseSensitive);
        }

        @Override
        public boolean matches(final String str) {
            if (!caseSensitive) {
                final int len = pattern.length();
                // Case-insensitive prefix test: pattern ABC accepts abcdef and rejects ab.
                return str.length() >= len && str.regionMatches(true, 0, pattern, 0, len);
            } else {
                return str.startsWith(pattern);
            }
        }
    }

    private static class EndsWithMatcher extends PatternMatcher {

        public EndsWithMatcher(final String pattern, final boolean caseSensitive) {
            super(pattern, caseSensitive);
        }

        @Override
        public boolean matches(final String str) {
            if (!caseSensitive) {
                final int len = pattern.length();
                final int strLen = str.length();
                // Compares the pattern against the last len characters. For example, pattern .XML
                // with a.xml starts at offset 1 of 5 characters and matches.
                return strLen >= len && str.regionMatches(true, strLen - len, pattern, 0, len);
            } else {
                return str.endsWith(pattern);
            }
        }
    }

    private static class ContainsMatcher extends PatternMatcher {

        public ContainsMatcher(final String pattern, final boolean caseSensitive) {
            // The pattern is lowered once here and each input is lowered in matches, so a
            // case-insensitive contains compares two lower-case strings.
            super(caseSensitive ? pattern : pattern.toLowerCase(), caseSensitive);
        }

        @Override
        public boolean matches(final String str) {
            String _str = str;
            if (!caseSensitive) {
                _str = str.toLowerCase();
            }
            return _str.contains(pattern);
        }
    }

    private static class EqualsMatcher extends PatternMatcher {

        public EqualsMatcher(final String pattern, final boolean caseSensitive) {
            super(pattern, caseSensitive);
        }

        @Override
        public boolean matches(final String str) {
            if (!caseSensitive) {
                return str.equalsIgnoreCase(pattern);
            } else {
                return str.equals(pattern);
            }
        }
    }

    private static class WildcardMatcher extends PatternMatcher {

        private GlobMatcher.GlobOptions options;

        public WildcardMatcher(final String pattern, final boolean caseSensitive) {
            super(pattern, caseSensitive);
            options = new GlobMatcher.GlobOptions(caseSensitive, false);
        }

        @Override
        public boolean matches(final String str) {
            return GlobMatcher.matches(pattern, str, options);
        }
    }

    private static class RegexpMatcher extends PatternMatcher {

        private final Matcher matcher;

        public RegexpMatcher(final String pattern, final boolean caseSensitive) {
            super(pattern, caseSensitive);
            String newPattern = pattern;
            // Pads unanchored ends with .*? so that matches(), which must cover the whole input,
            // acts like a search. For example, abc becomes .*?abc.*? and accepts xabcx, while ^abc
            // becomes ^abc.*? and rejects xabc.
            if(!newPattern.startsWith("^")){ 
                newPattern = ".*?" + newPattern;
            }
            if(!newPattern.endsWith("$")){
                newPattern = newPattern + ".*?";
            }
            final java.util.regex.Pattern p = Pattern.compile(newPattern, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
            // A single Matcher is created once and reset for each input, instead of allocating one
            // per call.
            matcher = p.matcher("");
        }

        @Override
        public boolean matches(final String str) {
            return this.matcher.reset(str).matches();
        }
    }

    private static class NoMatchMatcher extends PatternMatcher {

        public NoMatchMatcher(final String pattern, final boolean caseSensitive) {
            super(pattern, caseSensitive);
        }

        @Override
        public boolean matches(final String str) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "PayloadViewFilter{" + "payloadFilterType=" + matchType + ", caseSensitive=" + caseSensitive + ", exclude=" + exclude
                + ", pattern='" + pattern + '\'' + '}';
    }

    public boolean isEmpty(){
        // Uses the same test that writeFields applies to decide whether any settings follow the
        // flag.
        return getPattern() == null || getPattern().length() == 0;
    }
}
