package com.zenbevex.family;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each call, so that no two pending intents
 * of this process replace each other.
 */
final class RequestCodes {
    /**
     * The first code handed out is 1001. Being atomic, concurrent callers never get the same code.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
