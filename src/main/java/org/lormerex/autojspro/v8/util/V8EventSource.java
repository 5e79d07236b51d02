/*
 * Declares the single operation for registering an EventCallback with an event-producing object.
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

import events.EventCallback;

@Keep
public interface V8EventSource {
    void addEventCallback(EventCallback callback);
}
