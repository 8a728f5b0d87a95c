// Stand-in for the Ebensz e-ink pen SDK event (not served): what changed in a PennableLayout.
package com.ebensz.eink.data.event;

public class Event {

    public static final int STROKE_ADDED = 1;
    public static final int STROKE_ERASED = 2;
    public static final int UNDO = 3;
    public static final int REDO = 4;

    /** What sent the event and which change it tells of. */
    public final Object source;
    public final int type;

    public Event(Object source, int type) {
        this.source = source;
        this.type = type;
    }

}
