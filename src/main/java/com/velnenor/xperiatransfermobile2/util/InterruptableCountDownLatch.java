package com.velnenor.xperiatransfermobile2.util;

import java.util.concurrent.CountDownLatch;

/**
 * A latch that can be released early, with waiters told through an InterruptedException instead of
 * a normal return.
 */
public class InterruptableCountDownLatch extends CountDownLatch {

    /**
     * Not volatile. await relies on the happens-before edge from countDown to see the flag set in
     * interrupt.
     */
    private boolean interrupted = false;

    /**
     * Constructs a {@code CountDownLatch} initialized with the given count.
     *
     * @param count the number of times {@link #countDown} must be invoked
     *              before threads can pass through {@link #await}
     * @throws IllegalArgumentException if {@code count} is negative
     */
    public InterruptableCountDownLatch(int count) {
        super(count);
    }

    @Override
    public void await() throws InterruptedException {
        super.await();
        // Thrown only after the latch opens. A normal count-down to zero never sets the flag.
        if(interrupted) throw new InterruptedException();
    }

    /**
     * Releases all waiting threads, making {@link #await} throw an InterruptedException.
     */
    public void interrupt() {

        // A latch that has already opened stays a normal release; waiters are not made to throw.
        if(getCount() == 0) return;
        // Set before counting down, so any waiter released by the loop below sees the flag.
        interrupted = true;

        // Force it to release
        while(getCount()>0) countDown();
    }
}
