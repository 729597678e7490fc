/*
 * Octree cell holding its own triangles, fitted bounds and up to eight children, with null marking
 * an empty octant.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class OctreeNode {
        // Members
        public ArrayList triangles;
        public BoundingBox bounds;
        public ArrayList children;

        public OctreeNode() {        
                this.triangles = new ArrayList();
                this.bounds = new BoundingBox();
                this.children = new ArrayList();
        }
}
