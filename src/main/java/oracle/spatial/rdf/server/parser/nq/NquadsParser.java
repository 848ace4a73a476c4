/*
 * Reads N-Quads text line by line as UTF-8 and splits each line that is not blank or comment-only
 * into subject, predicate, object and an optional graph. These terms go to a QuadHandler between
 * its init and commit calls. All helpers share one cursor, made of line and pos: each term reader
 * starts at pos, moves it past the term and any whitespace after it, and returns the term text.
 * Syntax errors throw ParseException with the line and 1-based column, and handler and I/O
 * failures are rethrown as ParseException carrying only their message.
 */
package oracle.spatial.rdf.server.parser.nq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.QueryUtils;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.parser.QuadHandler;

/**
 * Parser for N-Quads, and so N-Triples, one statement per line. Terms reach the QuadHandler in the
 * same form as from the Turtle parser: escapes stay as written except unicode escapes, characters
 * outside printable ASCII become unicode escapes, and blank node labels are lowercased.
 */
public class NquadsParser {
    /**
     * Characters that may start a blank node label, besides digits; PN_CHARS adds the ones allowed
     * only after the first character.
     */
    private static final String PN_CHARS_U = "A-Za-z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF"
        + "\\u0370-\\u037D\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF"
        + "\\uF900-\\uFDCF\\uFDF0-\\uFFFD\\x{10000}-\\x{EFFFF}_:";
    private static final String PN_CHARS = PN_CHARS_U + "\\-0-9\\u00B7\\u0300-\\u036F\\u203F-\\u2040";
    /**
     * A label may contain dots but not end with one, so in "_:b1." the match is "_:b1" and the dot
     * is left to end the statement.
     */
    private static final Pattern BLANK_NODE_LABEL =
        Pattern.compile("_:[" + PN_CHARS_U + "0-9]([" + PN_CHARS + ".]*[" + PN_CHARS + "])?");
    private static final Pattern LANGTAG = Pattern.compile("@[a-zA-Z]+(-[a-zA-Z0-9]+)*");

    /**
     * The text of the current line, shared by every helper.
     */
    private String line;
    /**
     * Index of the next unread character in line; it is reset to 0 for each line.
     */
    private int pos;
    /**
     * Counted from 1 and used only in error messages.
     */
    private int lineNo;

    public static NquadsParser getParser() {
        return new NquadsParser();
    }

    /**
     * init runs before the first quad and commit after the last line. On any exception commit is
     * skipped.
     */
    public void parse(InputStream is, QuadHandler qh)
        throws ParseException {
        try {
            qh.init();
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            for (lineNo = 1; (line = in.readLine()) != null; lineNo++) {
                pos = 0;
                skipWS();
                // blank or comment-only line
                if (pos == line.length())
                    continue;
                // The subject must be an IRI or a blank node, and the predicate must be an IRI.
                String s = node("IRI or blank node");
                String p = iri();
                // A leading double quote is the only sign of a literal, which is allowed only as
                // the object.
                String o = peek() == '"' ? literal() : node("IRI, blank node or literal");
                // If "." comes right after the object, the statement is a triple and g stays null
                // for the default graph.
                String g = peek() == '.' ? null : node("IRI, blank node or \".\"");
                expect('.');
                skipWS();
                // After the final dot only whitespace or a comment may follow, so "<a> <b> <c> .
                // x" fails with "Encountered "x" ... Was expecting end of line."
                if (pos < line.length())
                    throw error("end of line");
                qh.processQuad(QueryUtils.escapeUnicode(s), QueryUtils.escapeUnicode(p),
                               QueryUtils.escapeUnicode(o), QueryUtils.escapeUnicode(g));
            }
            qh.commit();
        } catch (RDFException e) {
            throw new ParseException(e.getMessage());
        } catch (IOException e) {
            throw new ParseException(e.getMessage());
        }
    }

    /**
     * Returns -1 at end of line, which equals no expected character, so callers can stop or report
     * end of line without their own bounds check.
     */
    private int peek() {
        return pos < line.length() ? line.charAt(pos) : -1;
    }

    /**
     * Skips spaces and tabs, and a comment up to the end of the line.
     */
    private void skipWS() {
        while (pos < line.length() && (line.charAt(pos) == ' ' || line.charAt(pos) == '\t'))
            pos++;
        // A '#' that directly follows a term also drops the rest of the line, because every term
        // reader calls skipWS, so "<a>#x" ends at the IRI.
        if (peek() == '#')
            pos = line.length();
    }

    private void expect(char c) throws ParseException {
        if (peek() != c)
            throw error("\"" + c + "\"");
        pos++;
    }

    private ParseException error(String expected) {
        // The column is 1-based, so a fault at pos 0 is reported as column 1.
        String found = pos < line.length() ? "\"" + line.charAt(pos) + "\"" : "end of line";
        return new ParseException("Encountered " + found + " at line " + lineNo + ", column "
                                  + (pos + 1) + ". Was expecting " + expected + ".");
    }

    private String match(Pattern p, String expected) throws ParseException {
        // lookingAt anchors the match at pos without requiring it to reach the end of the line.
        Matcher m = p.matcher(line).region(pos, line.length());
        if (!m.lookingAt())
            throw error(expected);
        pos = m.end();
        skipWS();
        return m.group();
    }

    private String node(String expected) throws ParseException {
        if (peek() == '<')
            return iri();
        // Lowercasing makes _:B1 and _:b1 the same node.
        return match(BLANK_NODE_LABEL, expected).toLowerCase();
    }

    private String iri() throws ParseException {
        expect('<');
        int start = pos;
        // An IRI with no closing '>' ends in peek returning -1, which is below ' ', so it is
        // reported as a bad IRI character.
        for (int c; (c = peek()) != '>'; pos++) {
            if (c == '\\')
                escape("");
            else if (c <= ' ' || "<\"{}|^`".indexOf(c) >= 0)
                throw error("IRI character or \">\"");
        }
        // The brackets are not part of the substring, and pos++ steps past the '>'.
        String iri = line.substring(start, pos++);
        skipWS();
        return "<" + QueryUtils.canonicalizeToEscaped(iri) + ">";
    }

    private String literal() throws ParseException {
        expect('"');
        int start = pos;
        for (int c; (c = peek()) != '"'; pos++) {
            if (c == '\\')
                escape("tbnrf\"'\\");
            else if (c < 0)
                throw error("\"\\\"\"");
        }
        String lit = "\"" + QueryUtils.canonicalizeToEscaped(line.substring(start, pos++)) + "\"";
        skipWS();
        if (peek() == '@') {
            lit += match(LANGTAG, "language tag");
        } else if (line.startsWith("^^", pos)) {
            pos += 2;
            skipWS();
            lit += "^^" + iri();
        }
        return lit;
    }

    /**
     * Checks the escape at pos, a backslash, and leaves pos on its last character.
     */
    private void escape(String echars) throws ParseException {
        pos++;
        int c = peek();
        int n = c == 'u' ? 4 : c == 'U' ? 8 : 0;
        if (n == 0 && echars.indexOf(c) < 0)
            throw error("escape sequence");
        for (; n > 0; n--) {
            pos++;
            if ("0123456789ABCDEFabcdef".indexOf(peek()) < 0)
                throw error("hex digit");
        }
    }
}
