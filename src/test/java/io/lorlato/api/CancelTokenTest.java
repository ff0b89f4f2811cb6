/*
 * Checks CancelToken's cancellation rules: cancelling is one-shot and keeps its first reason,
 * listeners fire once, cancellation passes from an ancestor down through derived children, a
 * child's budget never outlasts its parent's, and the none() token ignores cancel entirely.
 */
package io.lorlato.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;

class CancelTokenTest {

    @Test
    void cancelRunsListenersOnceAndKeepsTheFirstReason() {
        CancelToken token = new CancelToken();
        List<String> calls = new ArrayList<>();
        token.onCancel(() -> calls.add(token.reason()));
        token.cancel("first");
        // A second cancel has no effect: the listener does not run again and the reason stays
        // "first".
        token.cancel("second");
        assertEquals(List.of("first"), calls);
        CancellationException e = assertThrows(CancellationException.class, token::throwIfCancelled);
        assertEquals("first", e.getMessage());
    }

    @Test
    void ancestorCancelReachesGrandchildListener() {
        CancelToken root = new CancelToken();
        // withBudget(0) derives a child with no limit of its own, and two levels show that
        // cancellation passes through an intermediate token.
        CancelToken grandchild = root.withBudget(0).withBudget(0);
        List<String> calls = new ArrayList<>();
        grandchild.onCancel(() -> calls.add(grandchild.reason()));
        root.cancel("shutting down");
        assertEquals(List.of("shutting down"), calls);
        assertTrue(grandchild.shouldStop());
    }

    @Test
    void childBudgetNeverEndsAfterItsParents() {
        CancelToken parent = new CancelToken().withBudget(1_000);
        assertTrue(parent.withBudget(60_000).remainingMillis() <= 1_000);
        // A zero budget must inherit the parent's deadline rather than report unlimited as
        // Long.MAX_VALUE.
        long inherited = parent.withBudget(0).remainingMillis();
        assertNotEquals(Long.MAX_VALUE, inherited);
        assertTrue(inherited <= 1_000);
        assertTrue(parent.withBudget(10).remainingMillis() <= 10);
    }

    @Test
    void noneNeverCancels() {
        CancelToken none = CancelToken.none();
        List<String> calls = new ArrayList<>();
        none.onCancel(() -> calls.add("ran"));
        // Calling cancel on none() has no effect: no listener runs, and throwIfCancelled returns
        // normally.
        none.cancel("stop");
        assertFalse(none.isCancelled());
        assertTrue(calls.isEmpty());
        none.throwIfCancelled();
    }
}
