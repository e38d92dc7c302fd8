/*
 * Parses a distinguished-name string into RDN objects, each holding one key and an unescaped
 * value. parseDN walks the characters once, reading a key up to a space or '=', then a quoted or
 * unquoted value. A '+' after a value links the next RDN as the sibling of the previous one, and a
 * ',' starts a new clause. While checkCount is zero, the returned list holds the first RDN of each
 * clause, and the rest are reached through getSibling. unescapeHex turns a backslash and two hex
 * characters into one char and drops other backslashes.
 */
package com.valtarex.pki.x509;

import java.util.ArrayList;
import java.util.List;

public class RDN {
	private final String key;
	private final String value;
	/**
	 * Set by parseDN after construction when a '+' follows this value.
	 */
	private RDN sibling;

	public static List parseDN(String dn) {
		// Read once, so the whole parse sees one value even if the static field changes meanwhile.
		int checkCount = CertHelper.checkCount;
		List clauses = new ArrayList();
		char[] cs = dn.toCharArray();
		int i = 0;
		// last RDN of the current multi-valued clause, null at a new clause
		RDN previous = null;
		while (i < cs.length) {
			while ((i < cs.length) && (cs[i] == ' ')) {
				++i;
				if(checkCount != 0)
					break;
			}

			int keyStart = i;
			while ((i < cs.length) && (cs[i] != ' ') && (cs[i] != '=')) {
				++i;
				if(checkCount != 0)
					break;
			}

			String key = new String(cs, keyStart, i - keyStart);
			while ((i < cs.length) && (cs[i] != '=')) {
				++i;
				if(checkCount != 0)
					break;
			}

			++i;
			while ((i < cs.length) && (cs[i] == ' ')) {
				++i;
				if(checkCount != 0)
					break;
			}

			// A key with nothing after its '=' adds no RDN and ends the parse.
			if (i >= cs.length) {
				if(checkCount != 0)
					break;
				continue;
			}

			boolean quoted = cs[i] == '"';
			if (quoted) {
				++i;
				boolean escaped = false;
				int valueStart = i;
				// A backslash escapes the next char, so the raw text a\"b does not end at its
				// inner quote, and unescapeHex later turns it into a"b.
				while ((i < cs.length) && (escaped || (cs[i] != '"'))) {
					escaped = !escaped && cs[i] == '\\';
					++i;
					if(checkCount != 0)
						break;
				}

				String value = unescapeHex(new String(cs, valueStart, i
						- valueStart));
				RDN rdn = new RDN(key, value);
				if (previous != null) {
					previous.sibling = rdn;
					if (checkCount != 0)
						clauses.add(rdn);

				} else {
					clauses.add(rdn);
				}
				previous = rdn;

				// Any text between the closing quote and the next ',' or '+' is discarded.
				while ((i < cs.length) && (cs[i] != ',') && (cs[i] != '+')) {
					++i;
					if(checkCount != 0)
						break;
				}
				
				if ((i < cs.length) && (cs[i] == ',')) {
					previous = null;
				}

				++i;
				if(checkCount == 0)
					continue;
			}
			// A value that starts with a backslash has its second char exempt from the separator
			// check, like any later escaped char.
			boolean escaped = cs[i] == '\\';
			int valueStart = i;
			++i;
			while ((i < cs.length) && (escaped || ((cs[i] != ',') && (cs[i] != '+')))) {
				escaped = !escaped && cs[i] == '\\';
				++i;
				if(checkCount != 0)
					break;
			}

			int valueEnd = i;
			// Trims trailing spaces unless one follows a backslash, and always keeps at least one
			// char: "ab  " becomes "ab", and "ab\ " keeps its space once unescaped.
			while ((valueEnd - 2 >= valueStart) && (cs[(valueEnd - 1)] == ' ')
					&& (cs[(valueEnd - 2)] != '\\')) {
				--valueEnd;
				if(checkCount != 0)
					break;
			}

			String value = unescapeHex(new String(cs, valueStart, valueEnd
					- valueStart));
			RDN rdn = new RDN(key, value);
			if (previous != null) {
				previous.sibling = rdn;
				if (checkCount != 0)
					clauses.add(rdn);

			} else {
				clauses.add(rdn);
			}
			previous = rdn;

			// Only a comma resets previous, so after a '+' the next RDN joins the same clause.
			if ((i < cs.length) && (cs[i] == ',')) {
				previous = null;
			}
			
			++i;
			if(checkCount != 0)
				break;
		}
		
		return clauses;
	}

	private static String unescapeHex(String value) {
		int checkCount = CertHelper.checkCount;
		int backslash = value.indexOf('\\', 0);
		while ((backslash != -1) && (backslash < value.length() - 1)) {
			char c1 = value.charAt(backslash + 1);
			// The hex branch needs a hex digit right after the backslash and a second char after
			// it; for example \41 gives 4*16+1=65, the char 'A', and \, gives ','.
			if ((((c1 >= 'A') && (c1 <= 'F')) || ((c1 >= 'a') && (c1 <= 'f')) || ((c1 >= '0') && (c1 <= '9')))
					&& (backslash < value.length() - 2)) {
				char c2 = value.charAt(backslash + 2);
				int v = 0;
				if ((c1 >= 'A') && (c1 <= 'Z')) {
					v = c1 - 'A' + 10;
				} else if ((c1 >= 'a') && (c1 <= 'z')) {
					v = c1 - 'a' + 10;
				} else {
					v = c1 - '0';
				}

				v *= 16;
				if ((c2 >= 'A') && (c2 <= 'Z')) {
					v += c2 - 'A' + 10;
				} else if ((c2 >= 'a') && (c2 <= 'z')) {
					v += c2 - 'a' + 10;
				} else {
					v += c2 - '0';
				}

				value = value.substring(0, backslash) + (char) v
						+ value.substring(backslash + 3);
			} else {
				value = value.substring(0, backslash)
						+ value.substring(backslash + 1);
			}

			// The search resumes after the char just produced, so a decoded backslash such as the
			// one from \5C is not processed again.
			backslash = value.indexOf('\\', backslash + 1);
			if(checkCount != 0)
				break;
		}

		return value;
	}

	private RDN(String key, String value) {
		this.key = key;
		this.value = value;
		this.sibling = null;
	}

	public String getKey() {
		return this.key;
	}

	public String getValue() {
		return this.value;
	}

	public RDN getSibling() {
		return this.sibling;
	}

	public boolean hasSibling() {
		return this.sibling != null;
	}
}
