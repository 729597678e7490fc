/*
 * Holds one piece of a mesh: vertex and index arrays, a render state, bounds, a transform, and a
 * buffer with two dirty flags. A new part has no arrays and no bounds, and gets a fresh default
 * RenderState.
 */
package com.zenrotec.coppercubeplayer;

public final class MeshPart {
        // Members
        public BoundingBox bounds;
        public RenderState material;
        public int[] indices;
        public Vertex[] vertices;
        public int vertexType;
        public Matrix4 transform;
        public boolean needsUpdate;
        public boolean needsRebuild;
        public Shader buffer;

        public MeshPart() {
                this.needsUpdate = false;
                this.needsRebuild = false;
                this.buffer = null;
                this.indices = null;
                this.vertices = null;
                this.material = new RenderState();
        }

        // Member properties
        public final int getVertexCount() {
                return this.vertices != null ? this.vertices.length : 0;
        }

        // Member methods
        public final void setDirty(boolean isVertexUpdate, boolean isIndexUpdate) {
                // An index change takes priority and sets needsRebuild, and a vertex-only change
                // sets needsUpdate. With both arguments false, the buffer reference is dropped
                // instead.
                if (isIndexUpdate)
                        this.needsRebuild = true;

                else if (isVertexUpdate)
                        this.needsUpdate = true;

                else
                        this.buffer = null; // free mesh buffer
        }

        /**
         * Bounds and material are copied through their own copy methods. The arrays are cloned,
         * which copies their slots but shares the Vertex objects. transform, buffer and the dirty
         * flags are not carried over and keep the values a new part starts with.
         */
        public final MeshPart copy() {
                MeshPart part = new MeshPart();
                if (this.bounds != null)
                        part.bounds = this.bounds.copy();
                if (this.material != null)
                        part.material = this.material.copy();
                if (this.indices != null)
                        part.indices = this.indices.clone();
                if (this.vertices != null)
                        part.vertices = this.vertices.clone();
                part.vertexType = this.vertexType;
                return part;
        }

        public final void updateBounds()  {
                // bounds must already be set, since it is reset or reseeded here rather than
                // created. A part with a null or empty vertex array gets a reset box.
                if (this.vertices == null || this.vertices.length == 0) {
                        this.bounds.reset();
                }
                
                else {
                        Vertex v1 = this.vertices[0];
                        
                        bounds.resetToPoint( v1.position );
                        for (int i = 1; i < this.vertices.length; i++) {
                                 Vertex v2 = this.vertices[i];
                                 bounds.extendPoint( v2.position );
                        }
                }
         }
        
        // Override methods
        @Override
        public final Object clone() {
                return this.copy();
        }
}
