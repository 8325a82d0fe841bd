/*
 * Static string helpers. They quote values for log text, format stack traces and postal addresses,
 * and read streams or files into strings. They also rewrite escaped newline text and symbol
 * spellings through precompiled case-insensitive patterns, underline text and hex-encode bytes.
 * None of them keep state between calls.
 */
package com.nortafen.m2m.internal.geofence.utils;

import android.location.Address;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * replaceSymbols turns "(c)" or "&copy;", "(r)" or "&reg;" and "(tm)" or "&tm;" in any letter
	 * case into the matching symbol character.
	 */
	private static final Pattern COPYRIGHT_SYMBOLS = Pattern.compile("(\\(c\\))|(&copy;)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern REGISTERED_SYMBOLS = Pattern.compile("(\\(r\\))|(&reg;)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern TRADEMARK_SYMBOLS = Pattern.compile("(\\(tm\\))|(&tm;)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * The pair alternative comes first, so the text "\r\n" is replaced once as a whole rather than
	 * twice.
	 */
	private static final Pattern NEWLINE_PATTERN = Pattern
			.compile("(\\\\r\\\\n)|\\\\r|\\\\n");

	public static String asLiteral(String s) {
		StringBuilder b = new StringBuilder();
		asLiteral(s, b);
		return (b.toString());
	}

	/**
	 * A null becomes unquoted null, so it stays distinct from the string "null", which comes out
	 * quoted; quotes inside s are not escaped.
	 */
	public static void asLiteral(String s, StringBuilder appendTo) {
		if (s == null) {
			appendTo.append("null");
			return;
		}

		appendTo.append('"');
		appendTo.append(s);
		appendTo.append('"');
	}

	/**
	 * The text starts with t's toString line, followed by the printed stack trace.
	 */
	public static String dumpStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, false);
		pw.println(t);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * Builds, for example, "1 Main St,  Springfield, IL 62701", adding each part only when it is
	 * non-null. Separators stay when a later part is missing, so an address with only a locality
	 * gives "Springfield, ". A null address, or any exception, gives "".
	 */
	public static String generateDisplayAddress(Address a) {
		String results = "";
		try {

			if (a == null) {
				return results;
			}

			if (a.getAddressLine(0) != null) {
				// Just use the first address line.
				results += a.getAddressLine(0) + ",  ";
			}

			if (a.getLocality() != null) {
				results += a.getLocality() + ", ";
			}

			if (a.getAdminArea() != null) {
				results += a.getAdminArea() + " ";
			}

			if (a.getPostalCode() != null) {
				results += a.getPostalCode();
			}

		} catch (Exception e) {
			results = "";
		}
		return results;

	}


	/**
	 * Lines are rejoined with println, so each one, the last included, ends in the platform line
	 * separator whatever the input used. The stream is decoded with the default charset and is not
	 * closed here.
	 */
	public static String inputToString(InputStream in) throws IOException {
		String line;
		BufferedReader br;

		br = new BufferedReader(new InputStreamReader(in));

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		line = br.readLine();
		while (line != null) {
			pw.println(line);
			line = br.readLine();
		}

		return (sw.toString());

	}

	public static boolean isNullOrEmpty(String s) {
		return (s == null || s.length() == 0);
	}

	public static SpannableString makeUnderlined(String input) {
		SpannableString spanString = new SpannableString(input);
		UnderlineSpan us = new UnderlineSpan();
		spanString.setSpan(us, 0, spanString.length(), 0);
		return spanString;
	}

	/**
	 * The opened stream is closed by read(InputStream).
	 */
	public static String read(File f) throws IOException {
		return read(new FileInputStream(f));
	}

	/**
	 * Closes the caller's stream in the finally block, even when reading throws, and decodes with
	 * the default charset.
	 */
	public static String read(InputStream in) throws IOException {
		try {
			StringBuffer fileData = new StringBuffer();
			// Decoded by one reader, so a character split between two reads stays whole.
			InputStreamReader reader = new InputStreamReader(in);
			char[] buf = new char[4096];
			int readCount;

			while (true) {
				readCount = reader.read(buf);
				if (readCount == -1) {
					break;
				}
				fileData.append(buf, 0, readCount);
			}

			return (fileData.toString());
		} finally {
			in.close();
		}
	}

	/**
	 * Replaces all escaped newline sequences in the given string with
	 * replaceWith, i.e. a backslash followed by "r" and/or "n" written as text
	 * ("\r\n", "\r" and "\n" as literal characters).
	 */
	public static String replaceNewlines(String input, String replaceWith) {

		Matcher m = NEWLINE_PATTERN.matcher(input);
		input = m.replaceAll(replaceWith);

		return (input);
	}

	/**
	 * Null or empty text is returned unchanged. Example: "Acme (TM) &copy;" becomes "Acme ™ ©".
	 */
	public static String replaceSymbols(String text) {
		if (!TextUtils.isEmpty(text)) {
			text = COPYRIGHT_SYMBOLS.matcher(text).replaceAll("\u00A9");
			text = REGISTERED_SYMBOLS.matcher(text).replaceAll("\u00AE");
			text = TRADEMARK_SYMBOLS.matcher(text).replaceAll("\u2122");
		}
		return text;
	}

	/**
	 * Converts a byte array into the equivalent hex string.
	 * 
	 * @param bytes
	 *            The bytes to convert
	 * @return The hex encoding of the byte array
	 */
	public static String toHexString(byte[] bytes) {
		char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		char[] retVal = new char[bytes.length * 2];
		int count = bytes.length;
		for (int i = 0; i < count; i++) {
			// Masking maps a negative byte to 0..255 so the digit indexes stay in range. Example:
			// -1 gives 255, then 255/16 = 15 and 255%16 = 15, so "ff". The output is lowercase and
			// twice the input length.
			int b = bytes[i] & 0xFF;
			retVal[i * 2] = hexDigit[b / 0x10];
			retVal[i * 2 + 1] = hexDigit[b % 0x10];
		}
		return new String(retVal);
	}

}
