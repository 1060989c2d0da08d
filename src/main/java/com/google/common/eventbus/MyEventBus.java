/*
 * EventBus subclass whose dispatch passes each event to its handler and reports an
 * InvocationTargetException through the ErrorLogger instead of letting it propagate.
 */
package com.google.common.eventbus;

import obrilia.ErrorLogger;

import java.lang.reflect.InvocationTargetException;

public class MyEventBus extends EventBus{
    private final ErrorLogger logger;

    public MyEventBus(String identifier, ErrorLogger logger) {
        super(identifier);
        this.logger = logger;
    }

    @Override
    protected void dispatch(Object event, EventHandler wrapper) {
        try {
            wrapper.handleEvent(event);
        } catch (InvocationTargetException e) {
            // The message names both the event and the handler, and dispatch then returns
            // normally.
            logger.reportInvocationError("Could not dispatch event: " + event + " to handler " + wrapper, e);
        }
    }
}
