/*
 * Tests ImportStatement and BlockComment on token streams in which every delimiter is its own
 * token. The import cases check the parsed name, that comments are kept word for word in toString,
 * that equality follows the name and not the comments, and which malformed names throw which
 * exception. The comment cases check Javadoc detection and the message of an unterminated comment.
 */
package com.pelrofen.devtools.source.parser;

import java.util.StringTokenizer;

import junit.framework.TestCase;

public class ParserTest extends TestCase {
	/**
	 * Delimiters come back as tokens, so white space, slashes and semicolons are kept and toString
	 * can rebuild the exact source text.
	 */
	private static StringTokenizer tokens(String source) {
		return new StringTokenizer(source, " \t\r\n;/", true);
	}

	private static ImportStatement parseImport(String source) throws SyntaxException {
		ImportStatement statement = new ImportStatement();
		statement.populateFrom(tokens(source));
		return statement;
	}

	public void testImportWithComments() throws SyntaxException {
		// The leading space is the gap after the import keyword, and toString is expected to put
		// "import" back in front.
		ImportStatement statement = parseImport(" java.util.List/*one*/;");
		assertEquals("java.util.List", statement.getName());
		assertEquals("import java.util.List/*one*/;", statement.toString());
		assertEquals("import java.io.*// all\n;", parseImport(" java.io.*// all\n;").toString());
		assertEquals(parseImport(" java.util.List;"), statement);
		assertFalse(statement.equals(parseImport(" java.util.Map;")));
	}

	public void testBadImportsFail() throws SyntaxException {
		String[] bad = {" a b;", " ;"};
		for (int i = 0; i < bad.length; i++) {
			try {
				parseImport(bad[i]);
				fail(bad[i]);
			} catch (SyntaxException expected) {
			}
		}
		try {
			// A name starting with a digit is expected to fail with IllegalArgumentException, not
			// SyntaxException.
			parseImport(" 1a.*;");
			fail("1a.*");
		} catch (IllegalArgumentException expected) {
		}
	}

	private static BlockComment parseComment(String firstToken, String rest) throws SyntaxException {
		BlockComment comment = new BlockComment();
		comment.populateFrom(firstToken, tokens(rest));
		return comment;
	}

	public void testBlockComment() throws SyntaxException {
		StringTokenizer tok = tokens("* doc */ int");
		BlockComment comment = new BlockComment();
		comment.populateFrom(null, tok);
		assertEquals("/** doc */", comment.toString());
		assertEquals(" ", tok.nextToken());
		assertTrue(comment.isJavadoc());
		assertFalse(parseComment("", " plain */").isJavadoc());
		// A first token "*" followed at once by "/" ends the comment, and this empty comment must
		// not count as Javadoc.
		assertFalse(parseComment("*", "/").isJavadoc());
		try {
			parseComment("", " never ends");
			fail("unterminated comment");
		} catch (SyntaxException e) {
			assertEquals("expected '*/'", e.getMessage());
		}
	}
}
