/*
 * Checks how ReviewableFiles picks files: .java and .xhtml names qualify by extension alone. An
 * .xml name is only a candidate until its content shows a MyBatis or iBATIS root element. head
 * decodes the leading bytes with the byte-order mark removed.
 */
package io.lorlato.api;

import static java.nio.charset.StandardCharsets.UTF_16;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.ReviewableFiles.MapperDialect;

import org.junit.jupiter.api.Test;

class ReviewableFilesTest {

    @Test
    void javaAndXhtmlByNameXmlOnlyAsCandidate() {
        // The extension match ignores case.
        assertTrue(ReviewableFiles.isReviewable("src/A.JAVA", null));
        assertTrue(ReviewableFiles.isReviewable("web/page.Xhtml", null));
        assertTrue(ReviewableFiles.isCandidate("UserMapper.xml"));
        assertFalse(ReviewableFiles.isReviewable("UserMapper.xml", null));
        assertFalse(ReviewableFiles.isCandidate("notes.txt"));
    }

    @Test
    void rootElementDecidesTheMapperDialect() {
        // The prolog, comments and a DOCTYPE with an internal subset are skipped, so the <sqlMap>
        // inside the comment must not count.
        assertEquals(MapperDialect.MYBATIS, ReviewableFiles.mapperDialect("<?xml version=\"1.0\"?>\n"
                + "<!-- <sqlMap> -->\n"
                + "<!DOCTYPE mapper [ <!ENTITY gt \">\"> <!ELEMENT mapper ANY> ]>\n"
                + "<mapper namespace=\"a.UserMapper\">"));
        assertTrue(ReviewableFiles.isReviewable("m.xml", "<mapper namespace='a.B'/>"));
        assertEquals(MapperDialect.IBATIS, ReviewableFiles.mapperDialect("<sqlMap>"));
        assertNull(ReviewableFiles.mapperDialect("<mapper>"));
        // A mapper root needs a namespace attribute, and the word appearing in another attribute's
        // value does not count.
        assertNull(ReviewableFiles.mapperDialect("<mapper id=\"namespace\">"));
        assertNull(ReviewableFiles.mapperDialect("text <mapper namespace=\"a\">"));
        // Only the first ROOT_SEARCH_CHARS characters are searched, so a root past a comment that
        // long is not found.
        String longComment = "<!--" + " ".repeat(ReviewableFiles.ROOT_SEARCH_CHARS) + "-->";
        assertNull(ReviewableFiles.mapperDialect(longComment + "<mapper namespace=\"a\">"));
    }

    @Test
    void headDecodesByteOrderMarks() {
        byte[] utf8 = "\uFEFF<sqlMap>".getBytes(UTF_8);
        assertEquals("<sqlMap>", ReviewableFiles.head(utf8, 100));
        byte[] utf16 = "<sqlMap>".getBytes(UTF_16);
        assertEquals("<sqlMap>", ReviewableFiles.head(utf16, 100));
        // The limit counts bytes, and the BOM is among them: seven bytes of UTF-16 are the
        // two-byte mark plus two whole characters and half of a third.
        assertEquals("<s", ReviewableFiles.head(utf16, 7));
    }
}
