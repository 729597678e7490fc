/*
 * Keeps AnimationBase entries in insertion order and looks them up by name with a linear scan.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class MeshRegistry {
        // Members
        private ArrayList meshes;

        public MeshRegistry()  {
                this.meshes = new ArrayList();
        }

        // Member methods
        public final AnimationBase findMesh(String name) {
                AnimationBase mesh = null;
                for (int i = 0; i < this.meshes.size(); i++ ) {
                       AnimationBase current =  (AnimationBase)this.meshes.get(i);
                        // The first entry whose name equals the argument wins; null comes back
                        // when none match.
                        if (current.name.equals( name ))
                        {
                                mesh = current;
                                break;
                        }
                }
                return mesh;
        }

        public final void addMesh(AnimationBase mesh) {
                if (mesh != null) {
                        // A duplicate name only prints a message: the entry is still added, and
                        // findMesh keeps returning the earlier one. A null mesh is ignored.
                        if (this.findMesh(mesh.name) != null)
                        {
                                String s = "ERROR! Cannot add the mesh multiple times: " + mesh.name;
                                System.out.println(s);
                        }
                        this.meshes.add(mesh);
                }
        }
}
