/*
 * A scene node that emits, moves and draws camera-facing quad particles. animate runs each frame
 * with the current time. It spawns a batch at a randomly drawn rate up to maxParticles, applies
 * optional fade, gravity and grow, moves the particles, drops expired ones and rebuilds the
 * bounds. render queues the node when particles exist, and accept then writes one quad per
 * particle into a reused mesh and draws it. Particle positions are kept in world space and are
 * shared between animate and accept through the particles list.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class ParticleEmitter extends SceneNode {

   /**
    * 0 means animate has not run yet; the first call only stores the time so the next one has a
    * delta.
    */
   private int lastUpdateTime = 0;

   /**
    * Reused across frames; its vertex and index arrays only grow, and animate rewrites its bounds.
    */
   private MeshPart mesh;

   /**
    * Initial velocity in node space, rotated into world space at spawn; each frame a particle
    * moves by its velocity times the time delta.
    */
   public Vector3 emitDirection;
   public int maxParticles;
   public int minParticlesPerSecond;
   public int maxParticlesPerSecond;

   public Vector3 spawnRange;
   /**
    * Maximum deviation from the emit direction in degrees; the factor 0.017453292 below turns
    * degrees into radians.
    */
   public int spreadAngle;
   /**
    * Lifetime bounds, in the same time units as the time argument of animate.
    */
   public int minLifeTime;
   public int maxLifeTime;
   public int minStartColor;

   public int maxStartColor;
   public float minStartWidth;
   public float minStartHeight;
   public float maxStartWidth;
   public float maxStartHeight;

   public boolean fadeEnabled;
   /**
    * A particle starts fading once fewer than this many time units remain before its death.
    */
   public int fadeTime;
   public int fadeColor;

   public boolean gravityEnabled;
   /**
    * Time after spawn over which velocity moves from its initial value to the scaled gravity
    * vector.
    */
   public int gravityTime;
   public Vector3 gravity;

   public boolean growEnabled;
   public float growWidth;
   public float growHeight;

   /**
    * Live particles with the newest at index 0; animate adds and removes them, and accept reads
    * them.
    */
   public ArrayList particles;
   /**
    * Time gathered since the last batch; reset to 0 whenever it passes the spawn interval.
    */
   private int elapsedTime;

   /**
    * Bounds exist from construction so animate can reset them; the particle list starts empty.
    */
   public ParticleEmitter() {
      this.mesh = new MeshPart();
      this.mesh.bounds = new BoundingBox();
      this.particles = new ArrayList();
   }

   /**
    * One material serves every index, in line with getMaterialCount returning 1.
    */
   public final RenderState getMaterial(int sceneId) {
      return this.mesh.material;
   }

   /**
    * The clone gets copies of the direction, the range, the bounds and the material, but the same
    * gravity vector object. Particles and timing fields are not set here, so the clone starts
    * empty and spends its first animate call just recording the time.
    */
   public final SceneNode createClone(SceneNode parent, int oldId, int newId) {
      ParticleEmitter emitter = new ParticleEmitter();
      this.copyInto(emitter, parent, oldId, newId);
      if (this.mesh.bounds != null) {
         emitter.mesh.bounds = this.mesh.bounds.copy();
      }

      emitter.emitDirection = this.emitDirection.copy();
      emitter.spreadAngle = this.spreadAngle;
      emitter.spawnRange = this.spawnRange.copy();
      emitter.minLifeTime = this.minLifeTime;
      emitter.maxLifeTime = this.maxLifeTime;
      emitter.maxParticles = this.maxParticles;
      emitter.minParticlesPerSecond = this.minParticlesPerSecond;
      emitter.maxParticlesPerSecond = this.maxParticlesPerSecond;
      emitter.minStartColor = this.minStartColor;
      emitter.maxStartColor = this.maxStartColor;
      emitter.minStartWidth = this.minStartWidth;
      emitter.minStartHeight = this.minStartHeight;
      emitter.maxStartWidth = this.maxStartWidth;
      emitter.maxStartHeight = this.maxStartHeight;
      emitter.fadeEnabled = this.fadeEnabled;
      emitter.fadeTime = this.fadeTime;
      emitter.fadeColor = this.fadeColor;
      emitter.gravityEnabled = this.gravityEnabled;
      emitter.gravityTime = this.gravityTime;
      emitter.gravity = this.gravity;
      emitter.growEnabled = this.growEnabled;
      emitter.growWidth = this.growWidth;
      emitter.growHeight = this.growHeight;
      emitter.mesh.material = this.mesh.material.copy();
      return emitter;
   }

   /**
    * Does nothing without a camera from the node's own renderContext; drawing goes through the
    * renderContext argument.
    */
   public final void accept(RenderContext renderContext) {
      Camera camera = this.renderContext.getCamera();
      if (camera != null) {
         int vertexCount = this.particles.size() * 4;
         int indexCount = this.particles.size() * 6;
         // Vertices are reallocated only when four per particle exceeds getVertexCount, with
         // texture corners (0,0), (0,1), (1,1), (1,0) for each quad.
         if (vertexCount > this.mesh.getVertexCount()) {
            this.mesh.vertices = new Vertex[vertexCount];

            for (int i = 0; i < vertexCount; i += 4) {
               Vertex v = Vertex.create();
               v.uv.set(0.0F, 0.0F);
               this.mesh.vertices[i + 0] = v;
               v = Vertex.create();
               v.uv.set(0.0F, 1.0F);
               this.mesh.vertices[i + 1] = v;
               v = Vertex.create();
               v.uv.set(1.0F, 1.0F);
               this.mesh.vertices[i + 2] = v;
               v = Vertex.create();
               v.uv.set(1.0F, 0.0F);
               this.mesh.vertices[i + 3] = v;
            }
         }

         // Two triangles per quad, (0,2,1) and (0,3,2); the second particle uses vertices 4 to 7
         // and indices 6 to 11, which read 4,6,5,4,7,6.
         if (this.mesh.indices == null || indexCount > this.mesh.indices.length) {
            this.mesh.indices = new int[indexCount];
            int baseVertex = 0;

            for (int i = 0; i < indexCount; i += 6) {
               this.mesh.indices[i + 0] = baseVertex + 0;
               this.mesh.indices[i + 1] = baseVertex + 2;
               this.mesh.indices[i + 2] = baseVertex + 1;
               this.mesh.indices[i + 3] = baseVertex + 0;
               this.mesh.indices[i + 4] = baseVertex + 3;
               this.mesh.indices[i + 5] = baseVertex + 2;
               baseVertex += 4;
            }
         }

         // billboard quads face the camera using the axes of the current transform
         Matrix4 view = renderContext.getViewMatrix();
         Vector3 normal = new Vector3(-view.m02, -view.m12, -view.m22);
         int vertexIndex = 0;

         for (int i = 0; i < this.particles.size(); ++i) {
            Particle particle = (Particle)this.particles.get(i);
            float halfWidth = 0.5F * particle.width;
            Vector3 right = new Vector3(view.m00 * halfWidth, view.m10 * halfWidth, halfWidth * view.m20);
            float halfHeight = -0.5F * particle.height;
            Vector3 up = new Vector3(view.m01 * halfHeight, view.m11 * halfHeight, halfHeight * view.m21);
            // Corners are position ± right ± up in the order right+up, right−up, −right−up,
            // −right+up, matching the texture corners set above; up carries the negated half
            // height.
            Vertex vertex = this.mesh.vertices[vertexIndex + 0];
            vertex.position = particle.position.add(right).add(up);
            vertex.color = particle.color;
            vertex.normal = normal;
            vertex = this.mesh.vertices[vertexIndex + 1];
            vertex.position = particle.position.add(right).subtract(up);
            vertex.color = particle.color;
            vertex.normal = normal;
            vertex = this.mesh.vertices[vertexIndex + 2];
            vertex.position = particle.position.subtract(right).subtract(up);
            vertex.color = particle.color;
            vertex.normal = normal;
            vertex = this.mesh.vertices[vertexIndex + 3];
            vertex.position = particle.position.subtract(right).add(up);
            vertex.color = particle.color;
            vertex.normal = normal;
            vertexIndex += 4;
         }

         // Positions were moved into world space at spawn, so the node's worldTransform is not
         // applied here and a fresh matrix is set instead.
         renderContext.setWorldTransform(new Matrix4(true));
         this.mesh.setDirty(false, true);
         renderContext.setMaterial(this.mesh.material);
         // The index count is 6 per particle (2 triangles × 3); the arrays may hold more from an
         // earlier, larger frame.
         renderContext.drawPart(this.mesh, this.particles.size() * 2 * 3);
      }

   }

   /**
    * Layer 5 when the material is transparent, else layer 0; with no particles the node itself is
    * not queued, but super.render still handles its children.
    */
   public final void render(SceneManager sceneManager) {
      if (this.visible) {
         if (this.particles.size() != 0) {
            sceneManager.addToLayer(this, this.mesh.material.isTransparent() ? 5 : 0);
         }

         super.render(sceneManager);
      }

   }

   public final boolean animate(SceneManager scene, int time) {
      boolean changed = false;
      if (this.visible) {
         if (this.lastUpdateTime == 0) {
            this.lastUpdateTime = time;
            changed = false;
         } else {
            int delta = time - this.lastUpdateTime;
            this.lastUpdateTime = time;
            if (this.visible) {
               // A rate is drawn between minParticlesPerSecond and maxParticlesPerSecond each frame,
               // and the spawn interval is 1000/rate ms. A rate of 20 gives 50 ms. A rate of 0
               // gives an infinite interval, so nothing ever spawns.
               float range = this.maxParticlesPerSecond - this.minParticlesPerSecond;
               float rate;
               if (range != 0.0F) {
                  float min = this.minParticlesPerSecond;
                  // Math.random lies in [0, 1), so the rate lies in [min, max): min 10, max 30 and
                  // a draw of 0.25 give 15 per second, or about 66.7 ms.
                  rate = (float)(Math.random() * range) + min;
               } else {
                  rate = this.minParticlesPerSecond;
               }

               float interval = 1000.0F / rate;
               int count = this.particles.size();
               this.elapsedTime += delta;
               boolean spawned;
               if (this.elapsedTime <= interval) {
                  spawned = false;
               } else {
                  // Rounds to the nearest whole particle and drops the remainder: with an interval
                  // of 50 and 130 gathered, 2.6 + 0.5 gives 3 particles, and elapsedTime goes back
                  // to 0.
                  int toSpawn = (int)(this.elapsedTime / interval + 0.5F);
                  this.elapsedTime = 0;
                  // Caps the batch at maxParticles: with 98 alive, a max of 100 and 5 due, only 2
                  // spawn; a full list gives 0 or less and nothing spawns.
                  if (count + toSpawn > this.maxParticles) {
                     toSpawn -= count + toSpawn - this.maxParticles;
                  }

                  if (toSpawn > 0) {
                     // The direction is turned into world space once per batch; size scaling uses
                     // only the world x scale.
                     Vector3 direction = this.emitDirection.copy();
                     this.worldTransform.rotateVector(direction);
                     float scale = this.worldTransform.getScale().x;
                     // When isZero() is true, particles start at the local origin with no random
                     // offset.
                     boolean noSpawnRange = this.spawnRange.isZero();

                     for (int i = count; i < count + toSpawn; ++i) {
                        Particle particle = new Particle();
                        particle.position = new Vector3(0.0F, 0.0F, 0.0F);
                        if (!noSpawnRange) {
                           if (this.spawnRange.x != 0.0D) {
                              // Uniform offset centred on the origin: a spawnRange.x of 4 gives x
                              // in [-2, 2).
                              particle.position.x = (float)Math.random() * this.spawnRange.x - this.spawnRange.x * 0.5F;
                           }

                           if (this.spawnRange.y != 0.0D) {
                              particle.position.y = (float)Math.random() * this.spawnRange.y - this.spawnRange.y * 0.5F;
                           }

                           if (this.spawnRange.z != 0.0D) {
                              particle.position.z = (float)Math.random() * this.spawnRange.z - this.spawnRange.z * 0.5F;
                           }
                        }

                        particle.spawnTime = time;
                        particle.velocity = direction.copy();
                        // Spread turns a copy of the direction by a random angle in [-spreadAngle,
                        // spreadAngle) degrees about z, then by another about x, then passes a
                        // third draw to rotateY.
                        if (this.spreadAngle != 0.0F) {
                           Vector3 rotated = direction.copy();
                           float angle = ((float)(Math.random() * this.spreadAngle * 2.0D) - this.spreadAngle) * 0.017453292F;
                           float cos = (float)Math.cos(angle);
                           float sin = (float)Math.sin(angle);
                           rotated.set(rotated.x * cos - rotated.y * sin, sin * rotated.x + cos * rotated.y, rotated.z);
                           angle = ((float)(Math.random() * this.spreadAngle * 2.0D) - this.spreadAngle) * 0.017453292F;
                           cos = (float)Math.cos(angle);
                           sin = (float)Math.sin(angle);
                           rotated.set(rotated.x, rotated.y * cos - rotated.z * sin, sin * rotated.y + cos * rotated.z);
                           rotated.rotateY((float)(Math.random() * this.spreadAngle * 2.0D) - this.spreadAngle);
                           particle.velocity = rotated;
                        }

                        // Lifetime in ms is drawn between minLifeTime and maxLifeTime. deathTime
                        // is absolute, in the same clock as time.
                        if (this.maxLifeTime - this.minLifeTime == 0) {
                           particle.deathTime = this.minLifeTime + time;
                        } else {
                           // A time of 50000, min 1000, max 3000 and a draw of 0.25 give deathTime
                           // 51500.
                           particle.deathTime = (int)(this.minLifeTime + time + Math.random() * (this.maxLifeTime - this.minLifeTime));
                        }

                        // The start colour is a random blend between minStartColor and maxStartColor.
                        // It is kept in initialColor as the base for fading.
                        particle.color = ColorUtils.blendColors(this.minStartColor, this.maxStartColor, (float)(Math.random() * 100.0D) / 100.0F);
                        particle.initialColor = particle.color;
                        particle.initialVelocity = particle.velocity.copy();
                        // One weight serves both sizes, so width and height vary together; weight
                        // 0.25 with widths 1 and 3 gives 0.25 + 2.25 = 2.5.
                        if (this.minStartWidth == this.maxStartWidth && this.minStartHeight == this.maxStartHeight) {
                           particle.baseWidth = this.minStartWidth;
                           particle.baseHeight = this.minStartHeight;
                        } else {
                           float weight = (float)(Math.random() * 100.0D) / 100.0F;
                           float inverse = 1.0F - weight;
                           particle.baseWidth = this.minStartWidth * weight + this.maxStartWidth * inverse;
                           particle.baseHeight = weight * this.minStartHeight + inverse * this.maxStartHeight;
                        }

                        // baseWidth and baseHeight keep the scaled start size so that grow can add
                        // to it each frame.
                        particle.baseWidth *= scale;
                        particle.baseHeight *= scale;
                        particle.width = particle.baseWidth;
                        particle.height = particle.baseHeight;
                        // Moves the local spawn offset into world space, where all particle
                        // positions live.
                        this.worldTransform.transformPointInPlace(particle.position);
                        this.particles.add(0, particle);
                     }

                     spawned = true;
                  } else {
                     spawned = false;
                  }
               }

               boolean updated;
               if (!this.fadeEnabled && !this.gravityEnabled && !this.growEnabled) {
                  updated = false;
               } else {
                  if (this.fadeEnabled) {
                     for (int i = 0; i < this.particles.size(); ++i) {
                        Particle particle = (Particle)this.particles.get(i);
                        // fade runs from just under 1 down to 0 as death nears: fadeTime 500 with
                        // 250 left gives a blend weight of 0.5 between initialColor and fadeColor.
                        if (particle.deathTime - time < this.fadeTime) {
                           float fade = (float)(particle.deathTime - time) / this.fadeTime;
                           particle.color = ColorUtils.blendColors(particle.initialColor, this.fadeColor, fade);
                        }
                     }
                  }

                  if (this.gravityEnabled) {
                     Vector3 scaledGravity = this.gravity.multiply(this.worldTransform.getScale());

                     for (int i = 0; i < this.particles.size(); ++i) {
                        Particle particle = (Particle)this.particles.get(i);
                        // weight falls from 1 at spawn to 0 at gravityTime: with gravityTime 1000
                        // and age 250, velocity is 75% initial and 25% gravity, and after that it
                        // is pure gravity.
                        float weight = 1.0F - FloatUtils.clamp((float)(time - particle.spawnTime) / this.gravityTime, 0.0F, 1.0F);
                        Vector3 initial = particle.initialVelocity;
                        float inverse = 1.0F - weight;
                        float x = scaledGravity.x * inverse + initial.x * weight;
                        float y = scaledGravity.y * inverse + initial.y * weight;
                        float z = weight * initial.z + inverse * scaledGravity.z;
                        particle.velocity = new Vector3(x, y, z);
                     }
                  }

                  if (this.growEnabled) {
                     float scale = this.worldTransform.getScale().x;

                     for (int i = 0; i < this.particles.size(); ++i) {
                        Particle particle = (Particle)this.particles.get(i);
                        // progress is 0 at spawn and 1 at death. Width and height grow linearly by
                        // growWidth and growHeight times the world x scale.
                        float lifeSpan = particle.deathTime - particle.spawnTime;
                        // Integer age divided by a float span gives a fractional progress: a
                        // lifespan of 2000 and an age of 500 give 0.25, so growWidth 4 at scale 1
                        // adds 1 to the width.
                        float progress = (time - particle.spawnTime) / lifeSpan;
                        particle.width = particle.baseWidth + this.growWidth * progress * scale;
                        particle.height = progress * this.growHeight * scale + particle.baseHeight;
                     }
                  }

                  updated = true;
               }

               boolean modified = updated || spawned;
               // Bounds restart at the emitter's world position each frame, so an empty emitter
               // still has a box there.
               this.mesh.bounds.resetToPoint(this.worldTransform.getTranslation());
               float elapsed = delta;
               // Any live particle counts as a change, and the count is read before expired ones
               // are removed below.
               changed = this.particles.size() != 0 ? true : modified;

               int index = 0;
               // Removing at index leaves index unchanged, so the next particle, shifted down, is
               // checked; survivors move by velocity times delta and widen the world-space bounds.
               while (index < this.particles.size()) {
                  Particle particle = (Particle)this.particles.get(index);
                  if (time > particle.deathTime) {
                     this.particles.remove(index);
                     continue;
                  }

                  particle.position.addInPlace(particle.velocity.scale(elapsed));
                  this.mesh.bounds.extendPoint(particle.position);
                  index++;
               }

               // Pads every side by half of maxStartWidth so quads at the edge stay inside.
               double padding = this.maxStartWidth * 0.5D;
               BoundingBox bounds = this.mesh.bounds;
               bounds.maxEdge.x = (float)(bounds.maxEdge.x + padding);
               bounds = this.mesh.bounds;
               bounds.maxEdge.y = (float)(bounds.maxEdge.y + padding);
               bounds = this.mesh.bounds;
               bounds.maxEdge.z = (float)(bounds.maxEdge.z + padding);
               bounds = this.mesh.bounds;
               bounds.minEdge.x = (float)(bounds.minEdge.x - padding);
               bounds = this.mesh.bounds;
               bounds.minEdge.y = (float)(bounds.minEdge.y - padding);
               bounds = this.mesh.bounds;
               bounds.minEdge.z = (float)(bounds.minEdge.z - padding);
               // The world-space bounds are mapped back through the inverse world transform.
               // getBoundingBox returns them in node space.
               Matrix4 inverseTransform = new Matrix4(false);
               this.worldTransform.invertInto(inverseTransform);
               inverseTransform.transformBounds(this.mesh.bounds);
            } else {
               changed = false;
            }
         }
      }

      // super.animate is the left operand, so it always runs, even when the node is hidden.
      return super.animate(scene, time) || changed;
   }

   /**
    * Node-space box from the last animate call; before any update it is the box made in the
    * constructor.
    */
   public final BoundingBox getBoundingBox() {
      return this.mesh.bounds;
   }

   public final int getMaterialCount() {
      return 1;
   }
}
