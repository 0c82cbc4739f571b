/*
 * Stand-in for the Titanium host program's AsyncResult (Titanium can't be had here): the result of
 * a message run on the main looper, which the sender waits for.
 */
package org.appcelerator.kroll.common;

public class AsyncResult {
    private boolean done;
    private Object result;

    public synchronized void setResult(Object result) {
        this.result = result;
        done = true;
        notifyAll();
    }

    public synchronized Object getResult() throws InterruptedException {
        while (!done) {
            wait();
        }
        return result;
    }
}
