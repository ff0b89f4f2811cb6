/*
 * Checks JsonRpcConnection end to end by pairing two instances, or one instance and raw framing,
 * over a loopback socket pair. It covers dispatch and notification order, and how handler
 * exceptions and unknown methods map to RPC error codes. It also covers recovery from an
 * unparseable frame and cancelling a running handler, either from the caller's future or by an
 * explicit $/cancelRequest. Last, it checks that pending and later requests fail once the stream
 * ends or the connection closes. Every socket and connection a test creates is recorded in open
 * and closed afterwards.
 */
package io.lorlato.api.protocol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.api.ErrorCode;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Two real peers over a loopback socket pair. */
class JsonRpcConnectionTest {

    /**
     * Sockets and connections in creation order; closeAll closes them after each test, whether the
     * test passed or failed.
     */
    private final List<Closeable> open = new ArrayList<>();

    @AfterEach
    void closeAll() throws IOException {
        for (Closeable c : open) {
            c.close();
        }
    }

    @Test
    void requestsAndNotificationsReachTheirHandlers() throws Exception {
        Socket[] s = socketPair();
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // The engine registers its handlers before start, and PROJECT_CLOSE builds its reply from
        // the projectId read out of the raw params tree.
        JsonRpcConnection engine = connect(s[0])
                .onRequest(ProtocolMethods.PROJECT_CLOSE, (params, cancel) ->
                        new Messages.ProjectRef(params.path("projectId").asText() + " closed"))
                .onNotification("note", params -> seen.add(params.asText()))
                .start();
        JsonRpcConnection client = connect(s[1]).start();

        // A notification for an unregistered method gets no reply and must not disturb the
        // notifications that follow it.
        client.notify("no/such/notification", null);
        List<String> sent = List.of("a", "b", "c", "d", "e");
        sent.forEach(n -> client.notify("note", n));
        List<String> got = new ArrayList<>();
        // poll returns null after five seconds, so a lost notification shows up as a mismatch
        // rather than a hang, and the equality check also tests arrival order.
        for (int i = 0; i < sent.size(); i++) {
            got.add(seen.poll(5, SECONDS));
        }
        assertEquals(sent, got);

        Messages.ProjectRef ref = client.request(ProtocolMethods.PROJECT_CLOSE, new Messages.ProjectRef("p1"),
                Messages.ProjectRef.class).get(5, SECONDS);
        assertEquals("p1 closed", ref.projectId);
        // A handled request leaves the engine open.
        assertFalse(engine.isClosed());
    }

    @Test
    void handlerFailuresReachTheCallerAsRpcErrors() throws Exception {
        Socket[] s = socketPair();
        connect(s[0])
                .onRequest("fail", (params, cancel) -> {
                    // An RpcException keeps its RPC code, error code, message and detail across
                    // the wire.
                    throw new RpcException(RpcException.APPLICATION_ERROR, ErrorCode.NOT_FOUND, "no rule", "R9");
                })
                .onRequest("bad", (params, cancel) -> {
                    // An IllegalArgumentException from a handler arrives as INVALID_PARAMS with
                    // INVALID_REQUEST and the exception's message.
                    throw new IllegalArgumentException("bad params");
                })
                .start();
        JsonRpcConnection client = connect(s[1]).start();

        RpcException e = assertInstanceOf(RpcException.class, failure(client.request("fail", null)));
        assertEquals(RpcException.APPLICATION_ERROR, e.rpcCode());
        assertEquals(ErrorCode.NOT_FOUND, e.errorCode());
        assertEquals("no rule", e.getMessage());
        assertEquals("R9", e.detail());

        e = assertInstanceOf(RpcException.class, failure(client.request("bad", null)));
        assertEquals(RpcException.INVALID_PARAMS, e.rpcCode());
        assertEquals(ErrorCode.INVALID_REQUEST, e.errorCode());
        assertEquals("bad params", e.getMessage());

        // A method with no handler draws METHOD_NOT_FOUND.
        e = assertInstanceOf(RpcException.class, failure(client.request("missing", null)));
        assertEquals(RpcException.METHOD_NOT_FOUND, e.rpcCode());
    }

    @Test
    void frameThatIsNotJsonDrawsErrorWithNullIdAndServingGoesOn() throws Exception {
        Socket[] s = socketPair();
        connect(s[0]).onRequest("ping", (params, cancel) -> "pong").start();
        // Reads on the raw socket fail after five seconds instead of blocking forever if no reply
        // comes.
        s[1].setSoTimeout(5000);
        MessageFraming.Writer out = new MessageFraming.Writer(s[1].getOutputStream());
        MessageFraming.Reader in = new MessageFraming.Reader(s[1].getInputStream());
        ObjectMapper mapper = ProtocolJson.mapper();

        // The framing is valid but the body is not JSON, so the reply carries a null id because no
        // request id could be read.
        out.write("{not json".getBytes(UTF_8));
        JsonNode error = mapper.readTree(in.read());
        assertTrue(error.get("id").isNull());
        assertEquals(RpcException.PARSE_ERROR, error.path("error").path("code").asInt());

        // The same connection then still answers a well-formed request and echoes its numeric id.
        out.write("{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"ping\"}".getBytes(UTF_8));
        JsonNode reply = mapper.readTree(in.read());
        assertEquals(7, reply.get("id").asInt());
        assertEquals("pong", reply.get("result").asText());
    }

    @Test
    void cancelRequestCancelsTheRunningHandler() throws Exception {
        Socket[] s = socketPair();
        BlockingQueue<CountDownLatch> started = new LinkedBlockingQueue<>();
        BlockingQueue<String> reasons = new LinkedBlockingQueue<>();
        connect(s[0]).onRequest("slow", (params, cancel) -> {
            // The handler blocks until its token is cancelled or five seconds pass, then reports
            // the token's reason.
            CountDownLatch cancelled = new CountDownLatch(1);
            cancel.onCancel(cancelled::countDown);
            // The latch is queued only after the listener is registered, so polling it tells the
            // test the handler is ready to notice a cancel.
            started.add(cancelled);
            cancelled.await(5, SECONDS);
            reasons.add(String.valueOf(cancel.reason()));
            return "done";
        }).start();
        JsonRpcConnection client = connect(s[1]).start();

        // Cancelling the caller's future (request id 1) sends $/cancelRequest.
        CompletableFuture<JsonNode> first = client.request("slow", null);
        started.poll(5, SECONDS);
        first.cancel(true);
        assertEquals("cancelled by client", reasons.poll(5, SECONDS));

        CompletableFuture<JsonNode> second = client.request("slow", null);
        started.poll(5, SECONDS);
        // The notification names the second request by its id, 2, because the first request took
        // id 1.
        client.notify(ProtocolMethods.CANCEL_REQUEST, Map.of("id", 2));
        assertEquals("cancelled by client", reasons.poll(5, SECONDS));
        // Although the handler returned "done", the caller gets REQUEST_CANCELLED with CANCELLED,
        // so a cancelled request is answered with an error.
        RpcException e = assertInstanceOf(RpcException.class, failure(second));
        assertEquals(RpcException.REQUEST_CANCELLED, e.rpcCode());
        assertEquals(ErrorCode.CANCELLED, e.errorCode());
    }

    @Test
    void endOfPeerStreamOrCloseFailsPendingAndLaterRequests() throws Exception {
        // Runs once with the peer's socket closed and once with the client connection closed
        // locally.
        for (boolean peerEnds : new boolean[] {true, false}) {
            Socket[] s = socketPair();
            JsonRpcConnection client = connect(s[1]).start();
            // Nothing serves s[0], so the request stays pending.
            CompletableFuture<JsonNode> pending = client.request("never/answered", null);
            if (peerEnds) {
                s[0].close();
            } else {
                client.close();
            }
            // In both cases the pending future fails with an IOException.
            assertInstanceOf(IOException.class, failure(pending));
            // terminated completes when the connection has shut down, and waiting on it ensures
            // the next request comes after termination.
            client.terminated().get(5, SECONDS);
            CompletableFuture<JsonNode> later = client.request("too/late", null);
            // A request made after termination is already failed when request returns.
            assertTrue(later.isCompletedExceptionally());
            assertInstanceOf(IOException.class, failure(later));
        }
    }

    private static Throwable failure(CompletableFuture<?> future) {
        // Returns the cause that get throws, and fails the test if the future completes normally
        // or not within five seconds.
        return assertThrows(ExecutionException.class, () -> future.get(5, SECONDS)).getCause();
    }

    private Socket[] socketPair() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A backlog of one is enough because the client's connect completes before accept, and
        // only the listening socket closes here, so both ends of the pair stay open.
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            Socket a = new Socket(loopback, server.getLocalPort());
            open.add(a);
            Socket b = server.accept();
            open.add(b);
            return new Socket[] {a, b};
        }
    }

    /**
     * Wraps the socket's streams without starting, so callers can register handlers first, and
     * records the connection for closeAll.
     */
    private JsonRpcConnection connect(Socket socket) throws IOException {
        JsonRpcConnection connection = new JsonRpcConnection(socket.getInputStream(), socket.getOutputStream());
        open.add(connection);
        return connection;
    }
}
