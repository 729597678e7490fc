/*
 * Turns a mesh into a flat triangle list and an octree over those triangles, then supplies
 * triangles to collision queries. The constructor builds the tree once, in untransformed vertex
 * space. execute maps the query box into that space, walks only the nodes whose bounds touch it,
 * and emits their triangles transformed. process emits every triangle without pruning. nodeCount
 * and triangleCount are tallied only during construction and printed once.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class OctreeElement extends Behavior {
       
		/**
		 * Every triangle in mesh order, kept outside the tree for process.
		 */
		private ArrayList allTriangles;
        private OctreeNode root;
        private int nodeCount;
        private int triangleCount;
        /**
         * Nodes holding more than this many triangles are split into octants.
         */
        private int leafCapacity;
        private SceneNode node;

        public OctreeElement(MeshModel mesh, SceneGroup node) {
                this.nodeCount = 0;
                this.triangleCount = 0;
                this.leafCapacity = 64;

                // With a null mesh, node, root and allTriangles all stay null.
                if (mesh != null) {
                        this.node = node;
                        this.root = new OctreeNode();
                        this.allTriangles = new ArrayList();
                        for (int j = 0; j < mesh.parts.size(); j++) {
                                MeshPart part = (MeshPart)mesh.parts.get(j);
                                if (part != null && part.indices != null) {
                                        int indexCount = part.indices.length;
                                        // Each group of three indices forms one triangle, and
                                        // every index must address the part's vertex array. The
                                        // same Triangle object goes into both the root and
                                        // allTriangles.
                                        for(int n = 0; n < indexCount; n += 3) {
                                        	Vertex a = part.vertices[part.indices[n]];
                                        	Vertex b = part.vertices[part.indices[n+1]];
                                        	Vertex c = part.vertices[part.indices[n+2]];
                                                Triangle t = new Triangle(a.position, b.position, c.position);
                                                this.root.triangles.add(t);
                                                this.allTriangles.add(t);
                                        }
                                }
                        }
                        // The root needs at least one triangle here, since subdivide seeds its
                        // bounds from the first one.
                        this.subdivide(this.root);
                        
                        String s = "Constructed Octtree with " + this.nodeCount + " nodes and triangles:" + this.triangleCount;
                        System.out.println(s);
                }
        }

        /**
         * Fits the node's bounds to its triangles. If that box is not a single point and holds
         * more than leafCapacity triangles, each triangle goes to the first octant, in corner
         * order, that contains all three of its vertices, and each non-empty octant is subdivided
         * in turn. Triangles that straddle the center stay in this node.
         */
        private void subdivide(OctreeNode octreeNode)  {
                this.nodeCount++;
                // Requires a non-empty list. The box is seeded from the first triangle's first
                // vertex, copied so that the node does not share that vector.
                octreeNode.bounds.minEdge = ((Triangle)octreeNode.triangles.get(0)).vertex1.copy();
                octreeNode.bounds.maxEdge = octreeNode.bounds.minEdge.copy();
                
                int triangles = octreeNode.triangles.size();
                
                Triangle triangle;
                for (int i = 0; i < triangles; i++ ) {
                        triangle = (Triangle)octreeNode.triangles.get(i);
                        octreeNode.bounds.extendPoint(triangle.vertex1);
                        octreeNode.bounds.extendPoint(triangle.vertex2);
                        octreeNode.bounds.extendPoint(triangle.vertex3);
                }
                
                if (!octreeNode.bounds.minEdge.isEqualTo(octreeNode.bounds.maxEdge)) {
                	
                        if (triangles > this.leafCapacity)  {
                                Vector3 center = octreeNode.bounds.getCenter();
                                Vector3[] corners = octreeNode.bounds.getCorners();
                                BoundingBox bounds = new BoundingBox();
                                // Octant i spans from the center to corner i. One bounds object is
                                // reused because it only serves the containment test; each child
                                // fits its own bounds when subdivided.
                                for (int i = 0; i < 8; i++) {
                                	
                                	ArrayList leftover = new ArrayList();
                                                
                                	bounds.minEdge = center.copy();
                                	bounds.maxEdge = center.copy();
                                    bounds.extendPoint(corners[i]);

                                    // Children are added in step with i, so child i sits at index
                                    // i; empty octants are later set to null rather than removed,
                                    // which keeps that alignment.
                                    octreeNode.children.add(new OctreeNode());
                                    
                                    boolean inParen;
                                    for (int j = 0; j < octreeNode.triangles.size(); j++ ) {
                                        triangle = (Triangle)octreeNode.triangles.get(j);
                                        inParen = ((bounds.contains(triangle.vertex1) && bounds.contains(triangle.vertex2)) && bounds.contains(triangle.vertex3));
                                        
                                        if (inParen)
                                            ((OctreeNode)octreeNode.children.get(i)).triangles.add(triangle);
                                        
                                        else
                                        	leftover.add(triangle);
                                        
                                    }
                                    // Only triangles not yet placed are tested against the next
                                    // octant, so each triangle ends up in at most one child. With
                                    // 100 triangles of which 30 fit octant 0, octant 1 sees the
                                    // other 70.
                                    octreeNode.triangles = leftover;

                                    if (((OctreeNode)octreeNode.children.get(i)).triangles.size() == 0)
                                        octreeNode.children.set(i, null);
                                    
                                    else
                                        this.subdivide((OctreeNode)octreeNode.children.get(i));

                                }
                        }
                }
                // Counts only the triangles this node keeps after splitting, so the sum over all
                // nodes equals the number of triangles in the tree.
                if (octreeNode.triangles!= null)
                        this.triangleCount += octreeNode.triangles.size();
        }

        /**
         * Prunes whole subtrees. A child's bounds are fitted to a subset of its parent's original
         * triangles and lie inside the parent's box, so a box that misses the parent misses every
         * descendant. collisionBox must be in the octree's untransformed space; transformation
         * applies only to the emitted triangles.
         */
        private void collectNode(OctreeNode node, ArrayList triangles, BoundingBox collisionBox, Matrix4 transformation)  {
                if (node.bounds.intersects(collisionBox)) {
                        int count = node. triangles.size();
                        	
                        // The identity branch shares the tree's Triangle objects with the caller's
                        // list. The translation-only branch shifts each vertex by m30 to m32
                        // without the full matrix product.
                        if (transformation.checkIdentity()) {
                        	for (int i = 0; i < count; i++)
                        		triangles.add((Triangle)node.triangles.get(i));
                        }
                        
                        // translation only
                        else if (transformation.isTranslationOnly()) {
                                for (int j = 0; j < count; j++) {
                                        triangles.add(new Triangle(transformation.addTranslation(((Triangle)node.triangles.get(j)).vertex1), 
                                        						   transformation.addTranslation(((Triangle)node.triangles.get(j)).vertex2), 
                                        						   transformation.addTranslation(((Triangle)node.triangles.get(j)).vertex3)));
                                }
                        }
                        
                        else {
                        	 for (int j = 0; j < count; j++) {
                                 triangles.add(new Triangle(transformation.transformPoint(((Triangle)node.triangles.get(j)).vertex1),
                                							    transformation.transformPoint(((Triangle)node.triangles.get(j)).vertex2),
                                							    transformation.transformPoint(((Triangle)node.triangles.get(j)).vertex3)));
                        	}
                                
                        }
                                
                        
                        // Children are visited after this node's own triangles, and null slots
                        // left by empty octants are skipped.
                        for (int i = 0; i < node.children.size(); i++) 
                                if (node.children.get(i) != null )
                                        this.collectNode((OctreeNode)node.children.get(i), triangles, collisionBox, transformation);
                      
                }
        }

        // Member properties
        @Override
        public final SceneNode getNode() {
                return this.node;
        }

        // Member methods
        @Override
        public final void execute(BoundingBox box, Matrix4 transformation, ArrayList triangles, boolean compareCollision) {
        	 // Runs only when the node has a world transform and, with compareCollision set, only
        	 // for a visible node.
        	 if ((this.node.worldTransform != null) && ((!(compareCollision) || (this.node == null)) || this.node.visible)) {
        		 Matrix4 nodeTransform, nodeTransformInverted = new Matrix4();
        		 BoundingBox collisionBox = box.copy();
        		 
        		 if (this.node!= null) {
        			 // The box is mapped through the inverse of the node's world transform so it
        			 // can be compared with bounds built from untransformed vertex positions. If
        			 // that transform is singular, invert leaves the copy unchanged, and the box
        			 // goes through the world transform itself.
        			 nodeTransformInverted = this.node.worldTransform.copy();
        			 nodeTransformInverted.invert();
        			 nodeTransformInverted.transformBounds(collisionBox);
        		 }
        		 	
        		 nodeTransform = nodeTransformInverted;    		 
        		 // The inverse has already served the box, so the same object is reset and reused
        		 // as the emit transform.
        		 nodeTransform.setIdentity();
        		  
        		 if (transformation != null)
        			 nodeTransform = transformation.copy();
        		 if (this.node != null)
        			 nodeTransform = nodeTransform.multiply(this.node.worldTransform);
                 if (this.root != null)
                         this.collectNode(this.root, triangles, collisionBox, nodeTransform);
        	 }
        }

        @Override
        public final void process(Matrix4 transformation, ArrayList triangles)  {
            // Emits every stored triangle without octree pruning, through the same helper
            // StaticMeshElement uses.
            StaticMeshElement.collectTransformedTriangles(transformation, triangles, this.node, this.allTriangles);
	    }
          
}
