package com.jalvelio.util.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {
	private static final Pattern ENV_VARIABLE = Pattern.compile("%([^%]+)%");

	private StringUtils() {
	}

	/**
	 * True when the text holds a character other than white space.
	 */
	public static boolean hasText(String text) {
		return text != null && !text.trim().isEmpty();
	}

	public static boolean hasLength(String text) {
		return text != null && !text.isEmpty();
	}

	/**
	 * Replaces each %NAME% by the value of that environment variable, "" when it is not set.
	 */
	public static String resolveEnvStrTemplate(String template) {
		Matcher matcher = ENV_VARIABLE.matcher(template);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String value = System.getenv(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
