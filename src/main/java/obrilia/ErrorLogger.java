/*
 * Routes errors from the uncaught-exception handler, direct reports and reflective invocation
 * failures into report, which prints the thread name and stack trace to standard error, counts the
 * exception and posts an error-severity TimestampedName to the static eventBus, which must be set
 * beforehand.
 */
package obrilia;

import com.google.common.eventbus.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

public class ErrorLogger implements Thread.UncaughtExceptionHandler {

    private static final AtomicInteger exceptionCount = new AtomicInteger();

    public static EventBus eventBus;

    public void reportError(Throwable throwable) {
        final Thread currentThread = Thread.currentThread();
        report(currentThread, throwable);
    }

    public void uncaughtException(Thread thread, Throwable throwable) {
        report(thread, throwable);
    }

    public void reportInvocationError(String eventName, InvocationTargetException e1) {
        report(Thread.currentThread(), e1);
    }

    protected void report(Thread thread, Throwable throwable) {
        final String threadName = thread.getName();

        System.err.println("Exception in thread " + threadName);
        throwable.printStackTrace();

        // The counter is static and atomic, shared by every instance and thread; the 21st report
        // exits the VM with status 1 before posting.
        final int count = exceptionCount.incrementAndGet();
        if (count > 20) {
            System.err.println("Too many exceptions. Will exit the VM now.");
            System.exit(1);
        }

        eventBus.post(new TimestampedName(Severity.ERROR, "Uncaught exception " + throwable + " in " + threadName));
    }
}
