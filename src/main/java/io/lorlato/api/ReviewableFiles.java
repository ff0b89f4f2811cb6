/*
 * Decides whether a file is reviewable: .java and .xhtml by name, case-insensitively, and .xml
 * only when its root element is a MyBatis mapper with a namespace attribute or an iBATIS sqlMap.
 * mapperDialect skips a leading BOM, whitespace, processing instructions, comments and <!
 * declarations within the first ROOT_SEARCH_CHARS characters, then reads the root tag. The
 * scanning helpers return -1 for an unclosed construct, which ends the scan. head turns a byte
 * prefix into text for this check.
 */
package io.lorlato.api;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Recognizes files that may be reviewed.
 *
 * <p>Java and XHTML files are selected by name. XML files become reviewable
 * only after their root element identifies a MyBatis or iBATIS SQL mapper.</p>
 */
public final class ReviewableFiles {

    /**
     * Bound on the characters scanned for the root element; a root that starts later gives no
     * dialect.
     */
    public static final int ROOT_SEARCH_CHARS = 16 * 1024;

    public enum MapperDialect {
        MYBATIS,
        IBATIS
    }

    private ReviewableFiles() {
    }

    /** Path-only selection. */
    public static boolean byName(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".java") || p.endsWith(".xhtml");
    }

    public static boolean isXml(String path) {
        return path.toLowerCase(Locale.ROOT).endsWith(".xml");
    }

    /** XML files still require content proof before they become reviewable. */
    public static boolean isCandidate(String path) {
        return byName(path) || isXml(path);
    }

    /**
     * @param content a decoded character prefix of the file; only the first
     * {@link #ROOT_SEARCH_CHARS} characters are examined.
     */
    public static boolean isReviewable(String path, CharSequence content) {
        return byName(path)
                || isXml(path) && content != null && mapperDialect(content) != null;
    }

    public static MapperDialect mapperDialect(CharSequence content) {
        int n = Math.min(content.length(), ROOT_SEARCH_CHARS);
        // A leading U+FEFF is stepped over once; no other position is checked for it.
        int i = n > 0 && content.charAt(0) == '\uFEFF' ? 1 : 0;
        // i becomes -1 when after or afterDeclaration finds no closing token, which ends the loop
        // with null, as does running out of the first n characters.
        while (i >= 0 && i < n) {
            char c = content.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                i++;
                continue;
            }
            // Any non-whitespace text before the first tag rules out a mapper; only space, tab, CR
            // and LF count as whitespace here.
            if (c != '<') {
                return null;
            }
            if (startsWith(content, i, "<?")) {
                i = after(content, "?>", i + 2, n);
            } else if (startsWith(content, i, "<!--")) {
                i = after(content, "-->", i + 4, n);
            } else if (startsWith(content, i, "<!")) {
                i = afterDeclaration(content, i + 2, n);
            } else {
                // The first ordinary tag is taken as the root, so only its name and attributes
                // decide the dialect.
                return root(content, i + 1, n);
            }
        }
        return null;
    }

    /**
     * Makes text from at most length bytes: with a UTF-16 mark it decodes UTF-16 and drops an odd
     * last byte, e.g. 7 bytes decode 6; a UTF-8 mark is skipped, and the rest, like unmarked
     * input, maps byte for byte through ISO-8859-1, which keeps ASCII markup intact.
     */
    public static String head(byte[] bytes, int length) {
        int n = Math.min(length, bytes.length);
        if (n >= 2 && ((bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF
                || (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE)) {
            return new String(bytes, 0, n - (n % 2), StandardCharsets.UTF_16);
        }
        if (n >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB
                && (bytes[2] & 0xFF) == 0xBF) {
            return new String(bytes, 3, n - 3, StandardCharsets.ISO_8859_1);
        }
        return new String(bytes, 0, n, StandardCharsets.ISO_8859_1);
    }

    private static MapperDialect root(CharSequence s, int i, int n) {
        int end = i;
        while (end < n && isNameChar(s.charAt(end))) {
            end++;
        }
        String name = s.subSequence(i, end).toString();
        // Exact, case-sensitive names: sqlMap alone means iBATIS, mapper also needs a namespace
        // attribute, and a prefixed name such as ns:mapper matches neither.
        if (name.equals("sqlMap")) {
            return MapperDialect.IBATIS;
        }
        return name.equals("mapper") && hasAttribute(s, end, n, "namespace")
                ? MapperDialect.MYBATIS : null;
    }

    /**
     * Walks the open tag from i: its end or a stray < or / gives false, each name is compared with
     * attribute, and a quoted value is jumped over, so <mapper id="namespace" namespace="a"> skips
     * the first value and matches the second name.
     */
    private static boolean hasAttribute(CharSequence s, int i, int n, String attribute) {
        while (i < n) {
            char c = s.charAt(i);
            if (c == '>' || c == '/' || c == '<') {
                return false;
            }
            if (!isNameChar(c)) {
                i++;
                continue;
            }
            int start = i;
            while (i < n && isNameChar(s.charAt(i))) {
                i++;
            }
            if (s.subSequence(start, i).toString().equals(attribute)) {
                return true;
            }
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i < n && s.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                    int close = indexOf(s, String.valueOf(s.charAt(i)), i + 1, n);
                    if (close < 0) {
                        return false;
                    }
                    i = close + 1;
                }
            }
        }
        return false;
    }

    /**
     * Finds the > that closes a <! declaration, ignoring any inside quotes or inside [ ] such as a
     * DOCTYPE internal subset; returns the index after it, or -1 if none lies before n.
     */
    private static int afterDeclaration(CharSequence s, int i, int n) {
        char quote = 0;
        int brackets = 0;
        for (; i < n; i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '[') {
                brackets++;
            } else if (c == ']') {
                brackets--;
            } else if (c == '>' && brackets <= 0) {
                return i + 1;
            }
        }
        return -1;
    }

    private static int after(CharSequence s, String end, int from, int n) {
        int at = indexOf(s, end, from, n);
        return at < 0 ? -1 : at + end.length();
    }

    /**
     * The search stops once the whole token no longer fits before n, so matches stay inside the
     * scanned prefix.
     */
    private static int indexOf(CharSequence s, String what, int from, int n) {
        for (int i = from; i + what.length() <= n; i++) {
            if (startsWith(s, i, what)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean startsWith(CharSequence s, int at, String prefix) {
        if (at + prefix.length() > s.length()) {
            return false;
        }
        for (int k = 0; k < prefix.length(); k++) {
            if (s.charAt(at + k) != prefix.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == ':' || c == '-' || c == '_' || c == '.';
    }
}
