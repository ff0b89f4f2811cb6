/*
 * Checks ProtocolJson's shared Jackson mapper and its version check. The public-field API types
 * round-trip through JSON, null fields are left out, and unknown properties are ignored on read. A
 * version is compatible only when its major number matches, and 1.x counts as compatible here.
 */
package io.lorlato.api.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.Finding;
import io.lorlato.api.Location;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.api.SourceRange;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ProtocolJsonTest {

    private final ObjectMapper mapper = ProtocolJson.mapper();

    @Test
    void recordsSurviveTheSharedMapper() throws Exception {
        SourceRange range = new SourceRange();
        range.startLine = 3;
        range.startColumn = 5;
        range.endLine = 4;
        range.endColumn = 1;
        Finding finding = new Finding();
        finding.ruleId = "R1";
        finding.primaryLocation = new Location("A.java", range, null, Location.ROLE_PRIMARY, Location.SIDE_CURRENT, null);
        finding.analysisQuality = AnalysisQuality.SYNTAX_ONLY;
        finding.evidence.put("sink", "executeQuery");
        // evidence holds mixed value types, and the integer 2 must read back as an Integer for the
        // map equality at the end to hold.
        finding.evidence.put("hops", 2);
        ReviewResult result = new ReviewResult();
        result.status = ReviewStatus.PARTIAL;
        result.findings.add(finding);

        Finding back = mapper.readValue(mapper.writeValueAsBytes(result), ReviewResult.class).findings.get(0);
        assertEquals("R1", back.ruleId);
        assertEquals(5, back.primaryLocation.range.startColumn);
        assertEquals(4, back.primaryLocation.range.endLine);
        assertEquals(AnalysisQuality.SYNTAX_ONLY, back.analysisQuality);
        assertEquals(Map.of("sink", "executeQuery", "hops", 2), back.evidence);

        ReviewRequest request = new ReviewRequest();
        request.buffers.add(new ReviewRequest.BufferSnapshot("A.java", "class A {}", 7L));
        ReviewRequest.BufferSnapshot buffer = mapper.readValue(mapper.writeValueAsString(request),
                ReviewRequest.class).buffers.get(0);
        assertEquals("A.java", buffer.path);
        assertEquals("class A {}", buffer.content);
        // The content string and the long document version both survive a round trip through a
        // string.
        assertEquals(7L, buffer.documentVersion);
    }

    @Test
    void nullFieldsAreLeftOutAndUnknownPropertiesIgnored() throws Exception {
        JsonNode tree = mapper.readTree(mapper.writeValueAsString(new ReviewResult()));
        // requestId is null on a new result and so is left out, while findings is written even
        // when the list is empty.
        assertFalse(tree.has("requestId"));
        assertTrue(tree.has("findings"));

        // A property unknown to ReviewResult, even a nested object, is skipped, and the known
        // fields still read.
        ReviewResult read = mapper.readValue("{\"requestId\":\"r1\",\"addedLater\":{\"x\":1}}", ReviewResult.class);
        assertEquals("r1", read.requestId);
    }

    @Test
    void onlyTheSameMajorVersionIsCompatible() {
        assertTrue(ProtocolJson.isCompatible("1.3"));
        // A bare major number with no minor part is accepted.
        assertTrue(ProtocolJson.isCompatible("1"));
        assertFalse(ProtocolJson.isCompatible("2.0"));
        // The major part is compared as a whole number, so "10.0" does not pass as major 1.
        assertFalse(ProtocolJson.isCompatible("10.0"));
        // A null version is reported as incompatible rather than throwing.
        assertFalse(ProtocolJson.isCompatible(null));
    }
}
