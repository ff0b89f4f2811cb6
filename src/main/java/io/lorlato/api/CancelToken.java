package io.lorlato.api;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/** 协作式取消令牌，同时携带预算截止时间。 */
public final class CancelToken {

    /**
     * Shared token that cancel and onCancel ignore, so it never cancels. Long.MAX_VALUE is the "no
     * deadline" value used throughout this class.
     */
    private static final CancelToken NONE = new CancelToken(null, Long.MAX_VALUE);

    private final CancelToken parent;
    /** 本令牌的截止时间；派生时已与父令牌的截止时间取较早者。 */
    private final long deadlineNanos;
    /**
     * Copy-on-write, so cancel can iterate the listeners while other threads register new ones.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean cancelled;
    private volatile String reason;
    /** 是否已把自己注册到父令牌的监听器上（幂等）。 */
    private volatile boolean linked;

    public CancelToken() {
        this(null, Long.MAX_VALUE);
    }

    private CancelToken(CancelToken parent, long deadlineNanos) {
        this.parent = parent;
        this.deadlineNanos = deadlineNanos;
    }

    /** 永不取消的令牌。 */
    public static CancelToken none() {
        return NONE;
    }

    /**
     * 派生一个带预算的子令牌。预算从调用时起算；{@code budgetMillis <= 0} 表示不另设预算，
     * 沿用本令牌的截止时间。
     */
    public CancelToken withBudget(long budgetMillis) {
        // Example: a 250 ms budget gives a deadline of now + 250,000,000 ns.
        long deadline = budgetMillis <= 0 ? Long.MAX_VALUE
                : System.nanoTime() + budgetMillis * 1_000_000L;
        // 自身预算与父令牌剩余预算取较早者，避免子令牌突破父令牌预算
        if (deadline != Long.MAX_VALUE && this.deadlineNanos != Long.MAX_VALUE) {
            // Example: the parent has 100 ms left and the child asks for 500 ms, so the child gets
            // the parent's deadline. A child's deadline is therefore never later than its
            // parent's, and isExpired need not check ancestors.
            deadline = Math.min(deadline, this.deadlineNanos);
        } else if (deadline == Long.MAX_VALUE) {
            // With no budget of its own, the child inherits the parent's deadline, which may
            // itself be unlimited.
            deadline = this.deadlineNanos;
        }
        return new CancelToken(this, deadline);
    }

    public void cancel() {
        cancel("cancelled");
    }

    public void cancel(String why) {
        // A repeat cancel keeps the first reason and does not run the listeners again; the lock
        // makes the check and the set one step, so of two concurrent cancels only one goes on.
        if (this == NONE) {
            return;
        }
        synchronized (this) {
            if (cancelled) {
                return;
            }
            // The reason is written before the volatile flag, so a thread that sees cancelled
            // also sees the reason.
            this.reason = why;
            this.cancelled = true;
        }
        for (Runnable r : listeners) {
            try {
                r.run();
            } catch (RuntimeException ignored) {
                // 监听器不得阻断取消传播
            }
        }
    }

    /** 本令牌或其任一祖先是否已被取消。 */
    public boolean isCancelled() {
        return cancelled || (parent != null && parent.isCancelled());
    }

    /** 本令牌的截止时间是否已过。 */
    public boolean isExpired() {
        return deadlineNanos != Long.MAX_VALUE && System.nanoTime() > deadlineNanos;
    }

    /** 已取消或已超时——协作式检查点只需要这一个问题。 */
    public boolean shouldStop() {
        return isCancelled() || isExpired();
    }

    /** 距截止时间的剩余毫秒；无预算时返回 Long.MAX_VALUE。 */
    public long remainingMillis() {
        if (deadlineNanos == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        // Clamped at 0 once the deadline has passed. Integer division truncates, so 0.9 ms left
        // reports 0.
        return Math.max(0, (deadlineNanos - System.nanoTime()) / 1_000_000L);
    }

    public String reason() {
        if (reason != null) {
            return reason;
        }
        return parent != null ? parent.reason() : null;
    }

    public void throwIfCancelled() {
        if (isCancelled()) {
            throw new CancellationException(
                    reason() == null ? "cancelled" : reason());
        }
    }

    /**
     * 注册取消监听器。监听器在本令牌被取消时触发——祖先取消会沿登记链向下广播。
     */
    public void onCancel(Runnable listener) {
        if (this == NONE) {
            return;
        }
        // If the token is already cancelled, the listener runs here on the caller's thread. Unlike
        // in cancel, its exception reaches the caller. Under the lock that cancel sets the flag
        // in, a listener is either added before the flag is set, so cancel runs it, or runs here.
        boolean wasCancelled;
        synchronized (this) {
            wasCancelled = cancelled;
            if (!wasCancelled) {
                listeners.add(listener);
            }
        }
        if (wasCancelled) {
            listener.run();
        } else {
            // Linking is lazy: only a token that has listeners registers itself on its parent.
            linkToParent();
        }
    }

    /** 把自己作为子令牌挂到父令牌的监听器上，使父取消能广播到本令牌。 */
    private void linkToParent() {
        // The unsynchronized check is a fast path. The locked re-check makes sure the token
        // registers on its parent only once.
        if (parent == null || parent == NONE || linked) {
            return;
        }
        synchronized (this) {
            if (linked) {
                return;
            }
            linked = true;
        }
        // parent.onCancel links the parent to its own parent in turn, so cancelling any ancestor
        // cascades down to here with that ancestor's reason.
        parent.onCancel(() -> cancel(parent.reason()));
    }
}
