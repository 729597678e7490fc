/*
 * Groups mesh parts and offers a triangle count and a copy made part by part through
 * MeshPart.copy.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class MeshModel {
        // Members
        public BoundingBox bounds;
        public ArrayList parts;

        public MeshModel() {
                this.parts = new ArrayList();
        }

        // Member properties
       
        public final int getTriangleCount() {
                // Index counts of all parts are summed before one division by 3, e.g. parts with 6
                // and 3 indices give 3 triangles. Parts whose indices are null add nothing.
                int triangles = 0;
                if (this.parts != null) {
                        for (int i = 0; i < this.parts.size(); i++ ) {
                                if ( ((MeshPart)this.parts.get(i)).indices != null)
                                {
                                        triangles += ((MeshPart)this.parts.get(i)).indices.length;
                                }
                        }
                }
                triangles = triangles / 3;
                return triangles;
        }

        // Member Methods
        public final MeshModel copy() {
                // The copy holds its own copies of the parts, but its bounds field is left null.
                MeshModel model = new MeshModel();
                if (this.parts != null) {
                        for (int i = 0; i < this.parts.size(); i++) {
                                model.parts.add(((MeshPart)this.parts.get(i)).copy());
                        }
                }
                return model;
        }

        // Override methods
        @Override
        public final Object clone() {
                return this.copy();
        }
}
