/*
 * Runs one full request cycle in a single process. The engine connection registers initialize and
 * review/run handlers before start. The client sends initialize, then review/run with each
 * argument file read as a buffer. It prints the returned coverage for each file, with totals and
 * the no-risk verdict.
 */
package io.lorlato.api.example;

import io.lorlato.api.Coverage;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.protocol.JsonRpcConnection;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.api.protocol.ProtocolMethods;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Example: joins an engine-side and a client-side {@link JsonRpcConnection} over a loopback
 * socket pair and runs {@code initialize} and {@code review/run}. The engine side runs no rules:
 * {@link ReviewableFiles} alone decides whether each file is scanned or skipped.
 */
public final class ReviewExample {

    public static void main(String[] args) throws Exception {
        // With no file arguments it prints usage and returns before any socket is opened.
        if (args.length == 0) {
            System.out.println("usage: ReviewExample FILE...");
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A backlog of one on an ephemeral loopback port is enough for the single client, and
        // connecting before accept works because the connection completes in the backlog, so one
        // thread can set up both ends.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket clientSocket = new Socket(loopback, server.getLocalPort());
             Socket engineSocket = server.accept()) {
            JsonRpcConnection engine = new JsonRpcConnection(engineSocket.getInputStream(),
                    engineSocket.getOutputStream());
            engine.onRequest(ProtocolMethods.INITIALIZE, (params, cancel) -> {
                Messages.InitializeResult result = new Messages.InitializeResult();
                result.protocolVersion = ProtocolJson.PROTOCOL_VERSION;
                result.engineVersion = "example-engine 0.1";
                return result;
            });
            engine.onRequest(ProtocolMethods.REVIEW_RUN, (params, cancel) ->
                    review(ProtocolJson.mapper().treeToValue(params, ReviewRequest.class)));
            engine.start();
            JsonRpcConnection client = new JsonRpcConnection(clientSocket.getInputStream(),
                    clientSocket.getOutputStream()).start();

            Messages.InitializeParams init = new Messages.InitializeParams();
            init.protocolVersion = ProtocolJson.PROTOCOL_VERSION;
            init.clientName = "review-example";
            Messages.InitializeResult hello = client.request(ProtocolMethods.INITIALIZE, init,
                    Messages.InitializeResult.class).get(10, TimeUnit.SECONDS);
            System.out.println("engine: " + hello.engineVersion + ", protocol " + hello.protocolVersion);

            ReviewRequest request = new ReviewRequest();
            request.protocolVersion = ProtocolJson.PROTOCOL_VERSION;
            request.requestId = "example-1";
            for (String file : args) {
                // Files.readString decodes as UTF-8 and throws on malformed input, so a binary
                // argument aborts the run, and each buffer has a null document version.
                request.buffers.add(new ReviewRequest.BufferSnapshot(file, Files.readString(Path.of(file)), null));
            }
            ReviewResult result = client.request(ProtocolMethods.REVIEW_RUN, request,
                    ReviewResult.class).get(10, TimeUnit.SECONDS);
            // The entries follow buffer order, because review adds one entry per buffer in turn.
            for (Coverage.FileCoverage file : result.coverage.files) {
                System.out.println(file.status + " " + file.path);
            }
            System.out.println("scanned: " + result.coverage.filesScanned
                    + ", skipped: " + result.coverage.filesSkipped);
            // The verdict is computed on the client from the deserialized result, so it depends on
            // the status, errors, findings and coverage as they were sent.
            System.out.println("noRiskStatementAllowed: " + result.noRiskStatementAllowed());
            // The connections close before the sockets do, which happens on leaving the try block.
            client.close();
            engine.close();
        }
    }

    /** The engine side of review/run: coverage only, from ReviewableFiles. */
    private static ReviewResult review(ReviewRequest request) {
        ReviewResult result = new ReviewResult();
        // The request id is copied back into the result.
        result.requestId = request.requestId;
        for (ReviewRequest.BufferSnapshot buffer : request.buffers) {
            Coverage.FileCoverage file = new Coverage.FileCoverage();
            file.path = buffer.path;
            // The content is passed so that XML files can be judged by their root element, while
            // names alone decide .java and .xhtml files.
            if (ReviewableFiles.isReviewable(buffer.path, buffer.content)) {
                file.status = Coverage.FileCoverage.Status.SCANNED;
                result.coverage.filesScanned++;
            } else {
                file.status = Coverage.FileCoverage.Status.SKIPPED;
                result.coverage.filesSkipped++;
            }
            result.coverage.files.add(file);
        }
        // COMPLETED status and completed checks, with zero findings and no errors, make
        // noRiskStatementAllowed true even when every file was skipped.
        result.status = ReviewStatus.COMPLETED;
        result.coverage.allApplicableChecksCompleted = true;
        return result;
    }
}
