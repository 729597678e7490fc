package com.zenrotec.coppercubeplayer;

/**
 * Named position with plain float coordinates and no behavior of its own.
 */
public final class Waypoint {
        // Members
        public String name;
        public float x, y, z;
}
