package com.garvirio.core.debug.logging.log4j.util;

import java.util.regex.Pattern;

/**
 * One masking rule: every match of the pattern is replaced by the substitution, in which $n names
 * the pattern's groups.
 */
public final class RegexReplacement {

    private final Pattern mPattern;
    private final String mSubstitution;

    public RegexReplacement(Pattern pattern, String substitution) {
        mPattern = pattern;
        mSubstitution = substitution;
    }

    /**
     * A message with no match comes back unchanged. A literal $ or \ in the substitution must be
     * escaped.
     */
    public String format(String msg) {
        return mPattern.matcher(msg).replaceAll(mSubstitution);
    }
}
