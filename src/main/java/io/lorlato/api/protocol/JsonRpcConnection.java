/*
 * Runs a JSON-RPC 2.0 peer over a framed byte stream: one reader thread pulls frames, parses them
 * and routes each by shape to response, notification or request handling. Outgoing requests get a
 * numeric id and a future held in pendingOutgoing until the matching response arrives; incoming
 * requests run on the request executor with a CancelToken held in runningIncoming until they
 * finish. Handlers are looked up per message, so one registered after start serves only later
 * messages. shutdownInternal, reached from EOF, a read failure or close, signals running work,
 * fails pending futures and completes terminated.
 */
package io.lorlato.api.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * JSON-RPC 2.0 over Content-Length framed streams.
 *
 * <p>A bidirectional, symmetric peer: either side may issue requests and
 * notifications. Requests are dispatched concurrently on an executor so
 * response ordering is not assumed. Both directions support cancellation via a
 * {@code $/cancelRequest} notification whose params name the request id.
 */
public final class JsonRpcConnection implements Closeable {

    /** Handles an incoming request; the returned value becomes the result. */
    public interface RequestHandler {
        /**
         * runRequest maps a thrown RpcException, CancellationException or IllegalArgumentException
         * to specific error replies; any other exception becomes an internal error.
         */
        Object handle(JsonNode params, CancelToken cancel) throws Exception;
    }

    /** Handles an incoming notification. */
    public interface NotificationHandler {
        /**
         * Exceptions go to the error listener only; no reply is ever sent for a notification.
         */
        void handle(JsonNode params) throws Exception;
    }

    private final ObjectMapper mapper = ProtocolJson.mapper();
    private final MessageFraming.Reader reader;
    private final MessageFraming.Writer writer;
    private final ExecutorService requestExecutor;
    /** Single-threaded: notifications are delivered in arrival order. */
    private final ExecutorService notificationExecutor;
    /**
     * Only the internally created pool is shut down at close; a caller-supplied executor keeps
     * running.
     */
    private final boolean ownsExecutor;

    private final Map<String, RequestHandler> requestHandlers = new ConcurrentHashMap<>();
    private final Map<String, NotificationHandler> notificationHandlers = new ConcurrentHashMap<>();
    /**
     * Keyed by the id's decimal text so it matches response ids read back with asText.
     */
    private final Map<String, CompletableFuture<JsonNode>> pendingOutgoing = new ConcurrentHashMap<>();
    /**
     * Keyed by the incoming id's text, which is how a $/cancelRequest notification finds the
     * token.
     */
    private final Map<String, CancelToken> runningIncoming = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private final AtomicBoolean closed = new AtomicBoolean();
    private final CompletableFuture<Void> terminated = new CompletableFuture<>();
    private volatile Consumer<Throwable> errorListener = t -> {};
    /**
     * Guarded by the lock on start; non-null once the reader loop has been launched.
     */
    private Thread readerThread;

    public JsonRpcConnection(InputStream in, OutputStream out) {
        this(in, out, null);
    }

    /**
     * @param requestExecutor executor for incoming requests, or {@code null} to
     *                        use an internal cached pool owned (and shut down)
     *                        by this connection.
     */
    public JsonRpcConnection(InputStream in, OutputStream out, ExecutorService requestExecutor) {
        this.reader = new MessageFraming.Reader(in);
        this.writer = new MessageFraming.Writer(out);
        this.ownsExecutor = requestExecutor == null;
        this.requestExecutor = requestExecutor != null ? requestExecutor
                : Executors.newCachedThreadPool(daemon("lorlato-rpc-worker"));
        this.notificationExecutor = Executors.newSingleThreadExecutor(daemon("lorlato-rpc-notify"));
    }

    /**
     * Daemon threads keep open connections from holding the JVM alive; names are numbered from 1
     * per factory, e.g. lorlato-rpc-worker-1.
     */
    private static ThreadFactory daemon(String name) {
        AtomicLong n = new AtomicLong();
        return r -> {
            Thread t = new Thread(r, name + '-' + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * A later registration for the same method replaces the earlier handler.
     */
    public JsonRpcConnection onRequest(String method, RequestHandler handler) {
        requestHandlers.put(method, handler);
        return this;
    }

    public JsonRpcConnection onNotification(String method, NotificationHandler handler) {
        notificationHandlers.put(method, handler);
        return this;
    }

    /**
     * Replaces the previous listener; it receives send failures, reader failures and handler
     * exceptions.
     */
    public JsonRpcConnection onError(Consumer<Throwable> listener) {
        this.errorListener = listener;
        return this;
    }

    /** Starts the reader loop on a background thread. Call once. */
    public synchronized JsonRpcConnection start() {
        // Repeated calls return without launching a second reader.
        if (readerThread != null) {
            return this;
        }
        readerThread = new Thread(this::readLoop, "lorlato-rpc-reader");
        readerThread.setDaemon(true);
        readerThread.start();
        return this;
    }

    public CompletableFuture<Void> terminated() {
        return terminated;
    }

    public boolean isClosed() {
        return closed.get();
    }

    /** Sends a request and returns a future resolving to the raw JSON result. */
    public CompletableFuture<JsonNode> request(String method, Object params) {
        // getAndIncrement yields 1, 2, 3 and so on; the id is sent as a JSON number but keyed as
        // its text.
        String id = Long.toString(nextId.getAndIncrement());
        CompletableFuture<JsonNode> future = new CompletableFuture<>();
        // Registered before the closed check and before sending, so that a close after the check
        // fails this future with the other pending ones and a fast response finds it.
        pendingOutgoing.put(id, future);
        // Once closed, the future fails at once and nothing is written.
        if (closed.get()) {
            pendingOutgoing.remove(id);
            future.completeExceptionally(new IOException("connection closed"));
            return future;
        }
        ObjectNode msg = JsonNodeFactory.instance.objectNode();
        msg.put("jsonrpc", "2.0");
        msg.put("id", Long.parseLong(id));
        msg.put("method", method);
        // Null params are sent as an explicit JSON null rather than omitted.
        msg.set("params", params == null ? NullNode.getInstance() : mapper.valueToTree(params));
        try {
            send(msg);
        } catch (IOException e) {
            // The id is removed so a late response for a failed write is ignored.
            pendingOutgoing.remove(id);
            future.completeExceptionally(e);
        }
        // Caller-side cancellation surfaces as an outgoing $/cancelRequest.
        future.whenComplete((r, t) -> {
            // Only cancelling the returned future sends a cancel; a normal response or other
            // failure does not.
            if (t instanceof CancellationException) {
                cancelOutgoing(id);
            }
        });
        return future;
    }

    /** Sends a request and decodes the result into {@code resultType}. */
    public <T> CompletableFuture<T> request(String method, Object params, Class<T> resultType) {
        // A missing or JSON-null result decodes to null; a decode failure throws inside thenApply,
        // so the returned future completes exceptionally with that RpcException.
        return request(method, params).thenApply(node -> {
            try {
                return node == null || node.isNull() ? null : mapper.treeToValue(node, resultType);
            } catch (IOException e) {
                throw new RpcException(RpcException.INTERNAL_ERROR, ErrorCode.INTERNAL_ERROR,
                        "cannot decode result of " + method, e.getMessage());
            }
        });
    }

    private void cancelOutgoing(String id) {
        // The remove makes this a no-op if the response already arrived or shutdown cleared the
        // map, so no stray cancel is sent.
        if (pendingOutgoing.remove(id) != null) {
            ObjectNode params = JsonNodeFactory.instance.objectNode();
            params.put("id", Long.parseLong(id));
            notify(ProtocolMethods.CANCEL_REQUEST, params);
        }
    }

    public void notify(String method, Object params) {
        // After close notifications are dropped silently, and a write failure goes to the error
        // listener, not the caller.
        if (closed.get()) {
            return;
        }
        ObjectNode msg = JsonNodeFactory.instance.objectNode();
        msg.put("jsonrpc", "2.0");
        msg.put("method", method);
        msg.set("params", params == null ? NullNode.getInstance() : mapper.valueToTree(params));
        try {
            send(msg);
        } catch (IOException e) {
            errorListener.accept(e);
        }
    }

    private void send(JsonNode msg) throws IOException {
        // The Writer serializes on itself, so concurrent workers cannot interleave frames.
        writer.write(mapper.writeValueAsBytes(msg));
    }

    private void readLoop() {
        Throwable failure = null;
        try {
            // A ProtocolException from the reader is an IOException, so bad framing ends the loop
            // and the connection.
            while (!closed.get()) {
                byte[] frame = reader.read();
                if (frame == null) {
                    break; // EOF
                }
                JsonNode msg;
                try {
                    msg = mapper.readTree(frame);
                } catch (IOException e) {
                    // A well-framed body that is not JSON gets a parse error with a null id, and
                    // reading continues because framing is still intact.
                    sendError(NullNode.getInstance(), RpcException.PARSE_ERROR,
                            ErrorCode.INVALID_REQUEST, "invalid JSON", e.getMessage());
                    continue;
                }
                dispatch(msg);
            }
        } catch (IOException | RuntimeException e) {
            // Failures after closed is set are neither reported nor attached as the shutdown
            // cause.
            if (!closed.get()) {
                failure = e;
                errorListener.accept(e);
            }
        } finally {
            // Runs on every exit path, whether EOF, failure or close.
            shutdownInternal(failure);
        }
    }

    private void dispatch(JsonNode msg) {
        // An array or scalar message gets an invalid-request error with a null id.
        if (!msg.isObject()) {
            sendError(NullNode.getInstance(), RpcException.INVALID_REQUEST, ErrorCode.INVALID_REQUEST,
                    "message must be an object", null);
            return;
        }
        JsonNode idNode = msg.get("id");
        JsonNode methodNode = msg.get("method");

        // Any object without a method is treated as a response, whether or not it has result or
        // error.
        if (methodNode == null) {
            // Response.
            handleResponse(idNode, msg);
            return;
        }

        String method = methodNode.asText();
        // Missing params become JSON null so handlers always receive a node.
        JsonNode params = msg.has("params") ? msg.get("params") : NullNode.getInstance();

        // An absent or null id marks a notification; any other id, numeric or string, marks a
        // request.
        if (idNode == null || idNode.isNull()) {
            handleNotification(method, params);
        } else {
            handleRequest(idNode, method, params);
        }
    }

    private void handleResponse(JsonNode idNode, JsonNode msg) {
        if (idNode == null) {
            return; // cannot correlate
        }
        // remove rather than get means a duplicate response finds nothing and each future
        // completes once.
        CompletableFuture<JsonNode> future = pendingOutgoing.remove(idNode.asText());
        if (future == null) {
            return; // stale / already completed
        }
        JsonNode error = msg.get("error");
        // E.g. error {code: -32601, message: "x", data: {errorCode: "CANCELLED"}} yields
        // RpcException(-32601, CANCELLED, "x", null); an unknown errorCode keeps INTERNAL_ERROR, a
        // missing code uses RpcException.INTERNAL_ERROR and a missing message uses "error".
        if (error != null && !error.isNull()) {
            JsonNode data = error.get("data");
            ErrorCode code = ErrorCode.INTERNAL_ERROR;
            String detail = null;
            if (data != null && data.isObject()) {
                if (data.hasNonNull("errorCode")) {
                    try {
                        code = ErrorCode.valueOf(data.get("errorCode").asText());
                    } catch (IllegalArgumentException ignored) {
                        // keep default
                    }
                }
                detail = data.hasNonNull("detail") ? data.get("detail").asText() : null;
            }
            future.completeExceptionally(new RpcException(error.path("code").asInt(RpcException.INTERNAL_ERROR),
                    code, error.path("message").asText("error"), detail));
        } else {
            // A missing result completes with a null node, which the typed overload turns into
            // null.
            future.complete(msg.get("result"));
        }
    }

    private void handleNotification(String method, JsonNode params) {
        if (ProtocolMethods.CANCEL_REQUEST.equals(method)) {
            // Handled inline on the reader thread and only signals the token; an id that is
            // unknown or already finished is ignored.
            CancelToken token = runningIncoming.get(params.path("id").asText());
            if (token != null) {
                token.cancel("cancelled by client");
            }
            return;
        }
        NotificationHandler handler = notificationHandlers.get(method);
        if (handler == null) {
            return; // unknown notifications are ignored
        }
        try {
            // Notification handlers run on the single ordered worker, never the
            // reader thread.
            notificationExecutor.execute(() -> {
                try {
                    handler.handle(params);
                } catch (Exception ex) {
                    errorListener.accept(ex);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // connection closing; notification dropped
        }
    }

    /**
     * Unknown methods are rejected on the reader thread with method-not-found, without touching
     * the executor.
     */
    private void handleRequest(JsonNode idNode, String method, JsonNode params) {
        RequestHandler handler = requestHandlers.get(method);
        if (handler == null) {
            sendError(idNode, RpcException.METHOD_NOT_FOUND, ErrorCode.INVALID_REQUEST,
                    "unknown method: " + method, null);
            return;
        }
        String key = idNode.asText();
        CancelToken token = new CancelToken();
        // Registered before queueing so a cancel that arrives before the worker starts still finds
        // the token.
        runningIncoming.put(key, token);
        try {
            requestExecutor.execute(() -> runRequest(idNode, key, handler, params, token));
        } catch (RejectedExecutionException e) {
            runningIncoming.remove(key);
            sendError(idNode, RpcException.INTERNAL_ERROR, ErrorCode.INTERNAL_ERROR,
                    "engine is shutting down", null);
        }
    }

    private void runRequest(JsonNode idNode, String key, RequestHandler handler, JsonNode params, CancelToken token) {
        try {
            Object result = handler.handle(params, token);
            // A handler that returns after its token was cancelled still produces a cancelled
            // error, and its result is discarded.
            if (token.isCancelled()) {
                sendError(idNode, RpcException.REQUEST_CANCELLED, ErrorCode.CANCELLED,
                        "request cancelled", null);
                return;
            }
            ObjectNode msg = JsonNodeFactory.instance.objectNode();
            msg.put("jsonrpc", "2.0");
            // The original id node is echoed so string and numeric ids round-trip unchanged.
            msg.set("id", idNode);
            msg.set("result", result == null ? NullNode.getInstance() : mapper.valueToTree(result));
            send(msg);
        } catch (RpcException e) {
            // Catch order matters: RpcException keeps its own codes, CancellationException maps to
            // request-cancelled, IllegalArgumentException to invalid-params, and only the
            // remaining exceptions reach the error listener.
            sendError(idNode, e.rpcCode(), e.errorCode(), e.getMessage(), e.detail());
        } catch (CancellationException e) {
            sendError(idNode, RpcException.REQUEST_CANCELLED, ErrorCode.CANCELLED, "request cancelled", null);
        } catch (IllegalArgumentException e) {
            sendError(idNode, RpcException.INVALID_PARAMS, ErrorCode.INVALID_REQUEST, e.getMessage(), null);
        } catch (Exception e) {
            // Surface any other failure as an internal error.
            errorListener.accept(e);
            // E.g. a NullPointerException without message gives "NullPointerException", and
            // IOException("disk") gives "IOException: disk".
            sendError(idNode, RpcException.INTERNAL_ERROR, ErrorCode.INTERNAL_ERROR,
                    e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()), null);
        } finally {
            // Removed on every path so a later cancel for this id finds nothing.
            runningIncoming.remove(key);
        }
    }

    private void sendError(JsonNode idNode, int rpcCode, ErrorCode code, String message, String detail) {
        ObjectNode msg = JsonNodeFactory.instance.objectNode();
        msg.put("jsonrpc", "2.0");
        // A null id is written as JSON null, as for parse errors where the id is unknown.
        msg.set("id", idNode == null ? NullNode.getInstance() : idNode);
        ObjectNode error = msg.putObject("error");
        error.put("code", rpcCode);
        error.put("message", message == null ? "error" : message);
        ObjectNode data = error.putObject("data");
        // The ErrorCode name travels in data.errorCode, which handleResponse on the peer turns
        // back into an ErrorCode.
        data.put("errorCode", code.name());
        if (detail != null) {
            data.put("detail", detail);
        }
        try {
            send(msg);
        } catch (IOException e) {
            errorListener.accept(e);
        }
    }

    private void shutdownInternal(Throwable failure) {
        // Set first so request and notify refuse new work while cleanup runs.
        closed.set(true);
        // Tokens are signalled, not removed; each runRequest removes its own entry when it ends.
        for (CancelToken t : runningIncoming.values()) {
            t.cancel("connection closed");
        }
        // One exception is shared by all pending futures and carries the reader failure, if any,
        // as its cause.
        IOException closedEx = new IOException("connection closed", failure);
        for (CompletableFuture<JsonNode> f : pendingOutgoing.values()) {
            f.completeExceptionally(closedEx);
        }
        pendingOutgoing.clear();
        // After shutdown, further submits throw RejectedExecutionException, which
        // handleNotification and handleRequest catch.
        notificationExecutor.shutdown();
        if (ownsExecutor) {
            requestExecutor.shutdown();
        }
        terminated.complete(null);
    }

    @Override
    public void close() {
        // Only the call that flips closed from false runs cleanup; repeated or concurrent close
        // calls do nothing.
        if (closed.compareAndSet(false, true)) {
            shutdownInternal(null);
        }
    }
}
