package com.zenrotec.coppercubeplayer;

/**
 * Named animation track: its start frame, end frame and frame step, with no behavior of its own.
 */
public final class Waypoint {
        // Members
        public String name;
        public float startFrame, endFrame, frameStep;
}
