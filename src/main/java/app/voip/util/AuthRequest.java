package app.voip.util;

public abstract class AuthRequest {
	/**
	 * Matched case-sensitively and in this order; the first entry that matches at a position wins.
	 */
	private static final String[] SECRET_KEYS = {"appSecret", "app_secret", "token", "Authorization", "authorization"};

	/**
	 * Return the input string with all IPv4/IPv6 addresses replaced with ***.
	 *
	 * <p>Hand-written character scanner, no regex.
	 */
	public static String redactIpAddresses(String value) {
		if (value == null || value.isEmpty())
			return value;

		int i = 0;
		int lastCopied = 0;
		// Allocated only on the first replacement, so input with nothing to redact is returned as
		// the same instance.
		StringBuilder out = null;

		while (i < value.length()) {
			// Try IPv4 first
			int ipv4End = matchIpv4(value, i);
			if (ipv4End > i) {
				if (out == null)
					out = new StringBuilder(value.length());
				out.append(value, lastCopied, i);
				out.append("***");
				i = ipv4End;
				lastCopied = i;
				continue;
			}

			// Try IPv6
			int ipv6End = skipAddressChars(value, i);
			if (ipv6End > i) {
				// Requiring a colon keeps plain hex words and dotted numbers out. Validation then
				// rejects times like 12:30 (two groups) and aa:bb:cc:dd:ee:ff (six groups, no ::).
				if (containsColon(value, i, ipv6End) && isStandaloneIpv6(value, i, ipv6End)) {
					if (out == null)
						out = new StringBuilder(value.length());
					out.append(value, lastCopied, i);
					out.append("***");
					i = ipv6End;
					lastCopied = i;
					continue;
				}
				// Not an address: resume after the run's first colon, where an IPv4 address may
				// start, or else skip the whole run of address characters
				int colon = indexOfChar(value, ':', i, ipv6End);
				i = (colon >= 0) ? colon + 1 : ipv6End;
				continue;
			}

			i++;
		}

		if (out == null)
			return value;
		out.append(value, lastCopied, value.length());
		return out.toString();
	}

	/**
	 * Return the input string with secret key values masked via {@link #maskValue(String)}.
	 *
	 * <p>Targets `appSecret`, `app_secret`, `token`, and `Authorization`/`authorization` keys.
	 * Hand-written scanner, no regex.
	 */
	private static String redactSecretParams(String value) {
		if (value == null || value.isEmpty())
			return value;

		int i = 0;
		int lastCopied = 0;
		StringBuilder out = null;

		while (i < value.length()) {
			HeaderMatch match = matchSecretKey(value, i);
			if (match != null) {
				// Handles JSON-style keys: for "token": "abc" the key's closing quote, whitespace,
				// then ':' or '=' are skipped. Returns -1 when no separator follows, as in
				// tokenId=1, so that key is not masked.
				int valueStart = skipSeparator(value, match.end);
				// valueStart equals the length when the separator ends the string, leaving nothing
				// to mask.
				if (valueStart >= 0 && valueStart < value.length()) {
					// Check for optional quote
					char quote = 0;
					int actualStart = valueStart;
					if (value.charAt(valueStart) == '"' || value.charAt(valueStart) == '\'') {
						quote = value.charAt(valueStart);
						actualStart = valueStart + 1;
					}

					// Authorization values keep spaces, so "Authorization: Bearer abcdefghij"
					// masks all 17 chars of "Bearer abcdefghij" to "Bea***hij".
					int valueEnd = findValueEnd(value, actualStart, quote, match.authorization);
					if (valueEnd > actualStart) {
						if (out == null)
							out = new StringBuilder(value.length());
						// Key, separator and opening quote are kept; the closing quote is copied
						// later because valueEnd stops on it.
						out.append(value, lastCopied, actualStart);
						out.append(maskValue(value.substring(actualStart, valueEnd)));
						i = valueEnd;
						lastCopied = i;
						continue;
					}
					// Empty value: advance past the key
					i = Math.max(match.end, valueStart + 1);
					continue;
				}
			}
			i++;
		}

		if (out == null)
			return value;
		out.append(value, lastCopied, value.length());
		return out.toString();
	}

	/**
	 * Apply all redaction passes in order (params -> IPs).
	 *
	 * <p>Mask secrets first, then sweep remaining IPs.
	 */
	public static String redactAll(String value) {
		// Secrets are masked first so key and value bounds are found in the unmodified text; the
		// IP pass then scans the masked result.
		return redactIpAddresses(redactSecretParams(value));
	}

	/**
	 * Mask a value: values of 4 chars or fewer become ***; otherwise keep the first and last
	 * 3 chars (10 chars or more) or the first and last char, with *** in between.
	 */
	public static String maskValue(String value) {
		if (value == null || value.isEmpty())
			return value;
		int len = value.length();
		if (len <= 4)
			return "***";
		// Examples: "abcde" -> "a***e", "abcdefghij" -> "abc***hij"; 4 chars or fewer reveal
		// nothing.
		int visible = (len >= 10) ? 3 : 1;
		return value.substring(0, visible) + "***" + value.substring(len - visible);
	}

	// ================================================================
	// Hand-written scanner helpers (no regex, no Matcher)
	// ================================================================

	/** Match an IPv4 address at position `start`. Returns end index, or -1. */
	private static int matchIpv4(String value, int start) {
		// Ensure we're not in the middle of a word/hostname/domain
		if (start > 0) {
			char prev = value.charAt(start - 1);
			// A letter, digit or dot before the start means this is the tail of a longer token,
			// such as a hostname or a longer number.
			if (Character.isLetterOrDigit(prev) || prev == '.')
				return -1;
		}

		int pos = start;
		for (int octet = 0; octet < 4; octet++) {
			int digits = 0;
			int num = 0;
			// At most 3 digits per octet: for 1234.1.1.1 the first octet reads 123, then fails
			// because '4' is not a dot.
			while (pos < value.length() && Character.isDigit(value.charAt(pos)) && digits < 3) {
				num = num * 10 + (value.charAt(pos) - '0');
				pos++;
				digits++;
			}
			if (digits == 0 || num > 255)
				return -1;
			if (octet < 3) {
				if (pos >= value.length() || value.charAt(pos) != '.')
					return -1;
				pos++;
			}
		}

		// Ensure not followed by alphanumeric or a dot that continues the token (avoid matching
		// domains like api.example.com); a sentence-ending dot is allowed
		if (pos < value.length()) {
			char next = value.charAt(pos);
			if (Character.isLetterOrDigit(next))
				return -1;
			if (next == '.' && pos + 1 < value.length() && Character.isLetterOrDigit(value.charAt(pos + 1)))
				return -1;
		}

		return pos;
	}

	/** Return true if char is a valid hex digit. */
	private static boolean isHexDigit(char c) {
		return Character.isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	/** Check if char is valid in an IPv6 address token (hex, colon, dot, digit). */
	private static boolean isAddressChar(char c) {
		return c == ':' || c == '.' || Character.isDigit(c) || isHexDigit(c);
	}

	/** Returns true if the range is an IPv4 address spanning from start to end. */
	private static boolean isIpv4Match(String value, int start, int end) {
		// True only if an IPv4 address starts at start and ends exactly at end.
		return matchIpv4(value, start) == end;
	}

	/**
	 * Validate a standalone IPv6 address: prefix/suffix boundary checks + full validity scan.
	 */
	private static boolean isStandaloneIpv6(String value, int start, int end) {
		if (start > 0) {
			char prev = value.charAt(start - 1);
			// Like the IPv4 check, but a preceding ':' also rejects, so part of a longer colon
			// sequence is not taken alone.
			if (Character.isLetterOrDigit(prev) || prev == ':' || prev == '.')
				return false;
		}
		if (!isValidIpv6(value, start, end))
			return false;
		if (end < value.length()) {
			char next = value.charAt(end);
			if (Character.isLetterOrDigit(next) || next == ':' || next == '.')
				return false;
		}
		return true;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/** Return true if `[start, end)` contains a colon. */
	private static boolean containsColon(String value, int start, int end) {
		for (int i = start; i < end; i++) {
			if (value.charAt(i) == ':')
				return true;
		}
		return false;
	}

	/** Validate an IPv6 address candidate (hex groups, colons, optional embedded IPv4). */
	private static boolean isValidIpv6(String value, int start, int end) {
		// At most one '::' is allowed, and ':::' never is.
		if (indexOfString(value, ":::", start, end) >= 0)
			return false;
		int compressed = indexOfString(value, "::", start, end);
		if (compressed >= 0 && indexOfString(value, "::", compressed + 2, end) >= 0)
			return false;

		int groups = 0;
		int tailGroups = 0;
		if (indexOfChar(value, '.', start, end) >= 0) {
			int lastColon = lastIndexOfChar(value, ':', start, end);
			if (lastColon < start || !isIpv4Match(value, lastColon + 1, end))
				return false;
			tailGroups = 2;
			// The hex scan below then stops before the IPv4 tail.
			end = lastColon;
		}

		int pos = start;
		while (pos < end) {
			if (value.charAt(pos) == ':') {
				pos++;
				continue;
			}
			int groupStart = pos;
			while (pos < end && value.charAt(pos) != ':') {
				if (!isHexDigit(value.charAt(pos)))
					return false;
				pos++;
			}
			int groupLen = pos - groupStart;
			// Each group holds 1 to 4 hex digits.
			if (groupLen == 0 || groupLen > 4)
				return false;
			groups++;
		}

		int totalGroups = groups + tailGroups;
		// With '::' fewer than 8 groups are required (2001:db8::1 has 3); without it, exactly 8.
		return (compressed >= 0) ? totalGroups < 8 : totalGroups == 8;
	}

	private static int indexOfString(String value, String needle, int start, int end) {
		// The bound keeps the whole needle inside [start, end).
		for (int i = start; i <= end - needle.length(); i++) {
			if (value.startsWith(needle, i))
				return i;
		}
		return -1;
	}

	private static int indexOfChar(String value, char target, int start, int end) {
		for (int i = start; i < end; i++) {
			if (value.charAt(i) == target)
				return i;
		}
		return -1;
	}

	private static int lastIndexOfChar(String value, char target, int start, int end) {
		for (int i = end - 1; i >= start; i--) {
			if (value.charAt(i) == target)
				return i;
		}
		return -1;
	}

	/** Skip contiguous address-safe characters starting at `start`. */
	private static int skipAddressChars(String value, int start) {
		int pos = start;
		// Caller guarantees start < length; -1 here makes the caller's (end > i) test fail.
		if (!isAddressChar(value.charAt(pos)))
			return -1;
		while (pos < value.length() && isAddressChar(value.charAt(pos)))
			pos++;
		return pos;
	}

	/** Match a secret key (appSecret, app_secret, token, Authorization, authorization) at word boundary. */
	private static HeaderMatch matchSecretKey(String value, int start) {
		// Underscore counts as a word char, so my_token= is not matched. No boundary is checked
		// after the key; skipSeparator rejects what follows instead.
		if (start > 0 && isWordChar(value.charAt(start - 1)))
			return null;
		for (String header : SECRET_KEYS) {
			if (value.regionMatches(start, header, 0, header.length()))
				return new HeaderMatch(start + header.length(), "Authorization".equals(header) || "authorization".equals(header));
		}
		return null;
	}

	/** Determine the end of a secret value given its starting position and quote context. */
	private static int findValueEnd(String value, int start, char quote, boolean authorization) {
		int i = start;
		while (i < value.length()) {
			char c = value.charAt(i);
			// Inside quotes only the matching quote ends the value; an unterminated quote runs to
			// the end of the string.
			if (quote != 0) {
				if (c == quote)
					return i;
			} else {
				if (c == '\r' || c == '\n' || c == ',' || c == ';' || c == '&' || c == '}' || c == ']')
					return i;
				if (!authorization && Character.isWhitespace(c))
					return i;
			}
			i++;
		}
		return i;
	}

	/** Skip an optional closing quote, then `:` or `=` plus optional whitespace. Return start of value, or -1. */
	private static int skipSeparator(String value, int start) {
		int i = start;
		if (i < value.length() && (value.charAt(i) == '"' || value.charAt(i) == '\''))
			i++;
		while (i < value.length() && Character.isWhitespace(value.charAt(i)))
			i++;
		if (i >= value.length())
			return -1;
		char c = value.charAt(i);
		if (c != ':' && c != '=')
			return -1;
		i++;
		while (i < value.length() && Character.isWhitespace(value.charAt(i)))
			i++;
		return i;
	}

	/** Holds a matched secret key header and whether it is an Authorization header. */
	private static final class HeaderMatch {
		/**
		 * Index just past the matched key.
		 */
		private final int end;
		private final boolean authorization;

		private HeaderMatch(int end, boolean authorization) {
			this.end = end;
			this.authorization = authorization;
		}
	}
}
