// Stand-in for the Ebensz e-ink pen SDK listener (not served): told of each change to the ink.
package com.ebensz.eink.data.event;

public interface EventListener {
    void handleEvent(Event event);
}
