/*
 * Checks MessageFraming's header-and-body frames. Frames written by Writer read back byte for byte
 * and in order. Reader rejects malformed headers, charsets and lengths, and a body over its limit,
 * with ProtocolException. A stream cut off mid-header or mid-body gives EOFException instead.
 */
package io.lorlato.api.protocol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class MessageFramingTest {

    @Test
    void writerFramesAreReadBackOneByOneThenCleanEnd() throws IOException {
        // Multi-byte UTF-8 text checks that the length counts bytes, not characters.
        byte[] first = "{\"text\":\"审查 é\"}".getBytes(UTF_8);
        byte[] second = "{}".getBytes(UTF_8);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        MessageFraming.Writer writer = new MessageFraming.Writer(stream);
        writer.write(first);
        writer.write(second);

        MessageFraming.Reader reader = new MessageFraming.Reader(new ByteArrayInputStream(stream.toByteArray()));
        assertArrayEquals(first, reader.read());
        assertArrayEquals(second, reader.read());
        // The end of the stream between frames reads as null rather than an error.
        assertNull(reader.read());
    }

    @Test
    void malformedFramesAreRejected() {
        assertProtocolError("Content-Type: application/json\r\n\r\n{}", "missing Content-Length");
        assertProtocolError("Content-Length: 2x\r\n\r\n{}", "invalid Content-Length");
        assertProtocolError("Content-Length: 2\r\nContent-Type: application/json; charset=latin1\r\n\r\n{}",
                "unsupported charset");
        // A CR that is not followed by LF inside the header block is rejected.
        assertProtocolError("Content-Length: 2\rX\r\n\r\n{}", "CRLF");
        // Content-Length 5 exceeds the cap of four set in reader, even though all five bytes are
        // present.
        assertProtocolError("Content-Length: 5\r\n\r\n12345", "exceeds limit 4");
        assertThrows(EOFException.class, () -> reader("Content-Length: 2\r\n").read());
        assertThrows(EOFException.class, () -> reader("Content-Length: 4\r\n\r\n12").read());
    }

    private static void assertProtocolError(String stream, String expected) {
        MessageFraming.ProtocolException e = assertThrows(MessageFraming.ProtocolException.class,
                () -> reader(stream).read());
        assertTrue(e.getMessage().contains(expected), e.getMessage());
    }

    private static MessageFraming.Reader reader(String stream) {
        // The second argument caps the body at four bytes, which is small enough to test the
        // limit.
        return new MessageFraming.Reader(new ByteArrayInputStream(stream.getBytes(UTF_8)), 4);
    }
}
