package io.lorlato.api.protocol;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Content-Length message framing (LSP-style header framing over a byte stream).
 *
 * <pre>
 * Content-Length: 42\r\n
 * \r\n
 * {json body}
 * </pre>
 *
 * <p>Headers are ASCII, lines terminated by CRLF. Only {@code Content-Length}
 * is required; other headers (e.g. {@code Content-Type}) are accepted and
 * ignored except for a declared charset, which must be UTF-8.
 */
public final class MessageFraming {

    /** Default upper bound for a single message body (bytes). */
    public static final int DEFAULT_MAX_FRAME_BYTES = 64 * 1024 * 1024;

    /** Header block byte bound to defend against runaway/abusive headers. */
    private static final int MAX_HEADER_BYTES = 8 * 1024;

    private MessageFraming() {}

    /** Reads framed messages from a stream. Not thread-safe; one reader owns the stream. */
    public static final class Reader {
        private final InputStream in;
        private final int maxFrameBytes;

        public Reader(InputStream in) {
            this(in, DEFAULT_MAX_FRAME_BYTES);
        }

        public Reader(InputStream in, int maxFrameBytes) {
            // An already buffered stream is not wrapped again; headers are read one byte at a
            // time, so buffering matters.
            this.in = in instanceof BufferedInputStream ? in : new BufferedInputStream(in, 64 * 1024);
            this.maxFrameBytes = maxFrameBytes;
        }

        /**
         * Reads the next frame body.
         *
         * @return the message bytes, or {@code null} on clean end-of-stream
         *         (EOF before any header byte).
         * @throws ProtocolException on malformed headers or an oversized frame
         * @throws IOException       on transport failure or premature EOF
         */
        public byte[] read() throws IOException {
            // -1 means not seen yet; Content-Length: 0 is valid and gives an empty body.
            int contentLength = -1;
            int headerBytes = 0;
            boolean sawAnyHeader = false;
            while (true) {
                String line = readHeaderLine();
                if (line == null) { // EOF
                    if (sawAnyHeader) {
                        throw new EOFException("stream ended inside frame headers");
                    }
                    return null; // clean EOF between frames
                }
                // Counts two terminator bytes per line even for bare LF, e.g. "Content-Length: 42"
                // counts 20.
                headerBytes += line.length() + 2;
                if (headerBytes > MAX_HEADER_BYTES) {
                    throw new ProtocolException("frame headers too large");
                }
                if (line.isEmpty()) {
                    if (!sawAnyHeader) {
                        // Leading blank lines are skipped but still count toward MAX_HEADER_BYTES.
                        continue; // tolerate leading blank lines
                    }
                    break; // end of header block
                }
                sawAnyHeader = true;
                int colon = line.indexOf(':');
                // A colon at index 0 would give an empty header name.
                if (colon <= 0) {
                    throw new ProtocolException("malformed header line: " + line);
                }
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                // Names compare case-insensitively; a repeated Content-Length keeps the last
                // value.
                if (name.equals("content-length")) {
                    try {
                        // A negative value parses here and is then reported as missing below.
                        contentLength = Integer.parseInt(value);
                    } catch (NumberFormatException nfe) {
                        throw new ProtocolException("invalid Content-Length: " + value);
                    }
                } else if (name.equals("content-type")) {
                    String lower = value.toLowerCase(Locale.ROOT);
                    // A charset other than utf-8/utf8 is rejected; a Content-Type without charset
                    // passes.
                    if (lower.contains("charset") && !lower.contains("utf-8") && !lower.contains("utf8")) {
                        throw new ProtocolException("unsupported charset: " + value);
                    }
                }
            }
            if (contentLength < 0) {
                throw new ProtocolException("missing Content-Length header");
            }
            // Checked before allocating, so an oversized declared length never allocates its body.
            if (contentLength > maxFrameBytes) {
                throw new ProtocolException("frame of " + contentLength + " bytes exceeds limit " + maxFrameBytes);
            }
            // readNBytes blocks until the count is reached or input ends; a short result means EOF
            // inside the body.
            byte[] body = in.readNBytes(contentLength);
            if (body.length != contentLength) {
                throw new EOFException("stream ended inside frame body");
            }
            return body;
        }

        /**
         * Reads one header line terminated by CRLF or LF (consumes the terminator).
         *
         * @return the line without its terminator, or {@code null} at clean EOF
         *         before any byte of the line.
         */
        private String readHeaderLine() throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
            while (true) {
                int b = in.read();
                if (b < 0) {
                    // A final line without a terminator is still returned; the next call then sees
                    // clean EOF.
                    return buf.size() == 0 ? null : buf.toString(StandardCharsets.US_ASCII);
                }
                if (b == '\r') {
                    int next = in.read();
                    // A bare CR, or a CR directly before EOF, is rejected.
                    if (next != '\n') {
                        throw new ProtocolException("header line not terminated by CRLF");
                    }
                    return buf.toString(StandardCharsets.US_ASCII);
                }
                if (b == '\n') {
                    return buf.toString(StandardCharsets.US_ASCII);
                }
                buf.write(b);
                // The per-line cap equals the cap on the whole header block.
                if (buf.size() > MAX_HEADER_BYTES) {
                    throw new ProtocolException("header line too long");
                }
            }
        }
    }

    /** Writes framed messages to a stream. Writes are synchronized. */
    public static final class Writer {
        private final OutputStream out;

        public Writer(OutputStream out) {
            this.out = out;
        }

        /**
         * Synchronized so concurrent writers never interleave a header with another body; the
         * length counts bytes, not characters.
         */
        public synchronized void write(byte[] body) throws IOException {
            byte[] header = ("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            out.write(header);
            out.write(body);
            out.flush();
        }
    }

    /** Thrown for malformed framing; treated as a fatal connection condition. */
    public static final class ProtocolException extends IOException {
        private static final long serialVersionUID = 1L;

        public ProtocolException(String message) {
            super(message);
        }
    }
}
