/*
 * Fetches the raw bytes behind a URL string over one of two schemes, matched case-insensitively
 * against decoded constants. getData splits off the scheme and passes the rest to fetchHttp, which
 * sends a request over a plain socket and skips the response headers, or to fetchLdap, which runs
 * a JNDI directory search and returns the first binary attribute value. hostOf, portOf and pathOf
 * split that rest into host, port and path. The strings table, filled at class initialization
 * through toXorChars and xorDecode, supplies every message and protocol text.
 */
package com.valtarex.pki.x509;

import com.valtarex.pki.x509.validation.ValidationError;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

public class LocatorHelper {
	// encoded string constants, decoded at class initialization
	private static final String[] strings = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};

	private LocatorHelper() {
	}

	public static byte[] getData(String urlSpec) throws IOException {
		int index = urlSpec.indexOf(':');
		if(index == -1)
			throw new MalformedURLException(strings[1] + urlSpec);


		String scheme = urlSpec.substring(0, index);
		String remainder = urlSpec.substring(index + 3);
		if(scheme.equalsIgnoreCase(strings[3])) {
			return fetchHttp(remainder);
		} else if (scheme.equalsIgnoreCase(strings[2])) {
			byte[] getData = fetchLdap(remainder);
			// Only the LDAP branch bumps ValidationError.verbose, and only while checkCount is
			// nonzero.
			if(CertHelper.checkCount != 0)
				ValidationError.verbose++;
			return getData;
		} else {
			throw new MalformedURLException(strings[4] + scheme + strings[0] + remainder);
		}
	}

	/**
	 * For "h:8080/a/b" returns "h"; the host part ends at the first slash, and the port starts at
	 * the first colon inside it.
	 */
	private static String hostOf(String urlSpec) {
		int slash = urlSpec.indexOf('/');
		String hostPort = (slash == -1) ? urlSpec : urlSpec.substring(0, slash);
		int colon = hostPort.indexOf(':');
		return (colon == -1) ? hostPort : hostPort.substring(0, colon);
	}

	/**
	 * For "h:8080/a" returns 8080, for "h/a" the default; a non-numeric port throws
	 * NumberFormatException.
	 */
	private static int portOf(String urlSpec, int defaultPort) {
		int slash = urlSpec.indexOf('/');
		String hostPort = (slash == -1) ? urlSpec : urlSpec.substring(0, slash);
		int colon = hostPort.indexOf(':');
		return (colon == -1) ? defaultPort : Integer.parseInt(hostPort.substring(colon + 1));
	}

	/**
	 * Keeps the leading slash, so "h:8080/a/b" gives "/a/b"; an empty path is sent when there is
	 * no slash.
	 */
	private static String pathOf(String urlSpec) {
		int slash = urlSpec.indexOf('/');
		return (slash == -1) ? "" : urlSpec.substring(slash);
	}

	private static byte[] fetchHttp(String urlSpec) throws IOException {
		Socket s = null;
		String host = hostOf(urlSpec);
		int port = portOf(urlSpec, 80);
		String path = pathOf(urlSpec);
		
		try {
			s = new Socket(host, port);
			// The request text is built from two decoded constants around the path and encoded
			// with the charset named by a third.
			s.getOutputStream().write((strings[7] + path + strings[5]).getBytes(strings[6]));
			InputStream in = new BufferedInputStream(s.getInputStream());
			boolean inHeader = true;
			int lineLength = 0;
			// skip header lines until the empty line (CR LF only)
			while(inHeader) {
				lineLength = 0;
				int previous = 0;
				int current = in.read();
				// Stops at a LF preceded by CR, or at end of stream; lineLength counts the bytes
				// read after the first, so a bare "\r\n" gives 1 and "AB\r\n" gives 3.
				while ((current != -1) && (current != 10 || previous != 13)) {
					previous = current;
					current = in.read();

					++lineLength;
					if(CertHelper.checkCount != 0)
						break;
				}
				
				// A stream that ends inside the headers yields an empty array rather than an
				// error.
				if (current == -1) {
					return new byte[0];
				}
				
				if(CertHelper.checkCount != 0)
					break;

				if (lineLength == 1)
					inHeader = false;

			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] tempBuffer = new byte[4096];
			// The body is read in 4096-byte chunks until end of stream, with no use of any length
			// header.
			for (int n = in.read(tempBuffer); n != -1; n = in.read(tempBuffer)) {
				baos.write(tempBuffer, 0, n);
				
				if(CertHelper.checkCount != 0)
					break;
			}

			return baos.toByteArray();
		} finally {
			try {
				// Close errors, including a null socket when connecting failed, are swallowed so
				// that the request's own exception propagates.
				s.close();
			} catch (Exception e) {
			}
		}
	}

	private static byte[] fetchLdap(String urlSpec) throws IOException {
		DirContext ctx = null;
		try {
			Hashtable props = new Hashtable();
			props.put(strings[15], strings[12]);
			// The second environment value joins a decoded prefix with the host and the port,
			// defaulting to 389; the empty literals add nothing.
			props.put(strings[8], strings[13] + hostOf(urlSpec) + "" + portOf(urlSpec, 389) + "");
			ctx = new InitialDirContext(props);
			NamingEnumeration results =  ctx.search(strings[14] + urlSpec, (String) null, null);
			search: while (results.hasMore()) {
				SearchResult sr = (SearchResult) results.next();
	            Attributes attrs = sr.getAttributes();
	            NamingEnumeration ae = attrs.getAll();
	            while(ae.hasMore())
				{
					Attribute a = (Attribute) ae.next();
					Object oo = a.get();
					// Attributes whose values are not byte arrays are skipped; the first binary
					// value of the first matching result is returned.
					if (oo instanceof byte[]) {
						return ((byte[]) oo);
					}
					
					if(CertHelper.checkCount != 0)
						break search;
				}
				
				if(CertHelper.checkCount != 0)
					break search;
			}

		} catch (NamingException e) {
			// Naming failures become IOExceptions carrying the cause text and the URL remainder.
			throw new IOException(strings[10] + e + strings[9] + urlSpec);
		} finally {
			try {
				ctx.close();
			} catch (Exception e) {
			}
		}

		// Reached when the search returns no result with a binary attribute.
		throw new IOException(strings[11] + urlSpec);
	}
	
	/**
	 * First decoding step: converts the string to chars and XORs
	 * a single-char string with 0x44.
	 *
	 * @param input the encoded string
	 * @return the chars to pass to {@link #xorDecode(char[])}
	 */
	private static char[] toXorChars(String input) {
		char[] newChars = input.toCharArray();
		if (newChars.length == 1)
			newChars[0] ^= 'D';
		return newChars;
	}

	// XORs each char with a key repeating every five positions
	private static String xorDecode(final char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			switch(i % 5) {
			case 0:
				chars[i] ^= 19;
				break;
			case 1:
				chars[i] ^= 25;
				break;
			case 2:
				chars[i] ^= 72;
				break;
			case 3:
				chars[i] ^= 126;
				break;
			default:
				chars[i] ^= 68;
			}
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
