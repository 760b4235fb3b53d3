/*
 * Compiles an expression once and tests whole names against it.
 */
package com.jalvelio.selection;

import java.util.regex.Pattern;

/**
 * A regular expression that a whole name must match.
 */
public class RegularExpressionPattern {
    private final Pattern pattern;

    public RegularExpressionPattern(String expression, boolean ignoreCase) {
        // With ignoreCase, UNICODE_CASE makes case folding cover non-ASCII letters, not only ASCII
        // ones.
        this.pattern = Pattern.compile(expression, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
    }

    public boolean matches(String name) {
        return pattern.matcher(name).matches();
    }
}
