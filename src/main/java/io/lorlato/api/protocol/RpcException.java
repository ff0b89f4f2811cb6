/*
 * Carries an RPC failure as an unchecked exception that holds a numeric RPC error code, an
 * application ErrorCode and an optional detail string beside the message.
 */
package io.lorlato.api.protocol;

import io.lorlato.api.ErrorCode;

public class RpcException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Values -32700 to -32603 are the reserved JSON-RPC 2.0 codes; -32002 and -32800 match the
     * Language Server Protocol codes for an uninitialized server and a cancelled request.
     */
    public static final int PARSE_ERROR = -32700;
    public static final int INVALID_REQUEST = -32600;
    public static final int METHOD_NOT_FOUND = -32601;
    public static final int INVALID_PARAMS = -32602;
    public static final int INTERNAL_ERROR = -32603;
    public static final int SERVER_NOT_INITIALIZED = -32002;
    public static final int APPLICATION_ERROR = -32001;
    public static final int REQUEST_CANCELLED = -32800;

    private final int rpcCode;
    private final ErrorCode errorCode;
    private final String detail;

    public RpcException(int rpcCode, ErrorCode errorCode, String message, String detail) {
        super(message);
        this.rpcCode = rpcCode;
        this.errorCode = errorCode;
        this.detail = detail;
    }

    /**
     * Sets rpcCode to APPLICATION_ERROR and leaves detail null, so code that reads detail() must
     * handle null.
     */
    public RpcException(ErrorCode errorCode, String message) {
        this(APPLICATION_ERROR, errorCode, message, null);
    }

    public int rpcCode() {
        return rpcCode;
    }

    public ErrorCode errorCode() {
        return errorCode;
    }

    public String detail() {
        return detail;
    }
}
