package com.ixvorix.investorrelationscore.tools;

/**
 * Lets one thread wait for another's signal. A doNotify that comes before doWait is kept, so
 * doWait then returns at once.
 */
public class ThreadSyncHelper {

    private final Object mMonitor = new Object();
    private boolean mWasSignalled = false;

    public void doWait() {
        boolean interrupted = false;
        synchronized (mMonitor) {
            while (!mWasSignalled) {
                try {
                    mMonitor.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            mWasSignalled = false;
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void doNotify() {
        synchronized (mMonitor) {
            mWasSignalled = true;
            mMonitor.notify();
        }
    }
}
