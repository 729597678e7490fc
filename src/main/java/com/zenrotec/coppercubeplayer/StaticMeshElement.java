/*
 * Flattens a mesh's indexed parts into one triangle list at construction. On each execute or
 * process call, it appends those triangles to the caller's list after moving them by the node's
 * world transform and an optional extra transformation. The static collectTransformedTriangles
 * holds that transform logic and also serves OctreeElement's unpruned pass. Unlike the octree
 * element, execute does not use the query box and emits the whole mesh.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class StaticMeshElement extends Behavior {
        
		private ArrayList triangles;
		private SceneNode node;

        // Constructor
        public StaticMeshElement(MeshModel mesh, SceneNode node) {
                // With a null mesh, node and triangles both stay null.
                if (mesh != null ) {
                        this.node = node;
                        this.triangles = new ArrayList();
                        for (int j = 0; j < mesh.parts.size(); j++ ) {
                                MeshPart part = (MeshPart)mesh.parts.get(j);
                                if (part != null && part.indices != null) {
                                        // A part's index count must be a multiple of 3, each one
                                        // indexing into vertices; otherwise this throws.
                                        int indexCount = part.indices.length;
                                        for (int n = 0; n < indexCount; n += 3) {
                                                Vertex a = part.vertices[part.indices[n]];
                                                Vertex b = part.vertices[part.indices[n+1]];
                                                Vertex c = part.vertices[part.indices[n+2]];
                                                // Parts that are null or have no indices add
                                                // nothing. Triangles are built from vertex positions
                                                // in the mesh's own untransformed space.
                                                this.triangles.add(new Triangle(a.position, b.position, c.position));
                                        }
                                }
                        }
                }
        }

        // Member properties
        @Override
        public final SceneNode getNode() {
                return this.node;
        }
                
        /**
         * node must be non-null; a node without a world transform adds nothing.
         */
        public static void collectTransformedTriangles(Matrix4 transformation, ArrayList triangles, SceneNode node, ArrayList src)  {
			if (node.worldTransform != null) {
                Matrix4 transform;
                // multiply applies the node's world transform first and then transformation. With
                // world translation (0, 5, 0) followed by a uniform scale of 2, vertex (1, 0, 0)
                // becomes (1, 5, 0) and then (2, 10, 0).
                if (transformation != null)
                        transform = transformation.multiply(node.worldTransform);
                else
                        transform = node.worldTransform;
                
                // checkIdentity caches its answer in the matrix flag, and when transformation is null
                // this matrix is the node's own worldTransform. On identity the source Triangle
                // objects themselves are added, not copies.
                if (transform.checkIdentity()) {
                	for (int i = 0; i < src.size(); i++)
                		triangles.add( (Triangle) src.get(i));                	
                }
                
                // translation only
                else if (transform.isTranslationOnly()) {
	                // Only the fourth row is added, e.g. vertex (1, 2, 3) with m30 = 10 becomes
	                // (11, 2, 3). isTranslationOnly has already confirmed that the rest matches
	                // identity.
	                for ( int j = 0; j < src.size(); j++)
	        		        triangles.add(new Triangle(transform.addTranslation(((Triangle)src.get(j)).vertex1), 
	        		                				   transform.addTranslation(((Triangle)src.get(j)).vertex2), 
	        		                				   transform.addTranslation(((Triangle)src.get(j)).vertex3))); 	                		                	
                }
                
                else {
                	// Full row-vector product with translation, creating a new vector for each
                	// vertex.
                	for ( int j = 0; j < src.size(); j++)
            		        triangles.add(new Triangle(transform.transformPoint(((Triangle)src.get(j)).vertex1), 
            		                                   transform.transformPoint(((Triangle)src.get(j)).vertex2), 
            		                                   transform.transformPoint(((Triangle)src.get(j)).vertex3))); 
                }
                	
               
                
		}
       }

        // Member methods
        @Override
        public final void execute(BoundingBox box, Matrix4 transformation, ArrayList triangles, boolean compareCollision) {
                // With compareCollision set, invisible nodes are skipped. The box is not
                // consulted, so every triangle is emitted regardless of the query region.
                if (!(compareCollision) || (this.node == null)|| this.node.visible)
                     process(transformation, triangles);
        }

       
        @Override
        public final void process(Matrix4 transformation, ArrayList triangles)  {
                StaticMeshElement.collectTransformedTriangles(transformation, triangles, this.node, this.triangles);
	    }
}
