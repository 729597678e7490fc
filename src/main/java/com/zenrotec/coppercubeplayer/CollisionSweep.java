/*
 * Moves an ellipsoid through triangle geometry with a sliding response, and separately finds where
 * a segment first crosses that geometry. sphereCast divides positions by the ellipsoid radius so
 * the shape becomes a unit sphere. It then runs traceSphere on one PathState that it shares across
 * calls, and scales the result and the hit triangle back to world units. traceSphere tests each
 * gathered triangle's plane, face, vertices and edges, using solveQuadratic for the curved cases,
 * and keeps the nearest contact in PathState. It then slides along a plane through that contact
 * and recurses. closestPointOnMesh does a plain ray–triangle search and keeps the crossing nearest
 * p1.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/**
 * Collision sweep helpers.
 */
public final class CollisionSweep
{
    /**
     * Traces a single sphere-collision path recursively.
     */
    private static Vector3 traceSphere(int depth,
                                       PathState state,
                                       Vector3 startPoint,
                                       Vector3 targetPoint)
    {
        double totalLength = state.totalLength;
        // A depth above 5 stops the recursion, so at most six full passes run (depths 0 to 5), and
        // the sphere stays where this level started.
        if (depth > 5)
            return startPoint.copy();

        // tangent keeps the full displacement, normal its unit direction, and offset the centre.
        // nearestDistance starts at a large sentinel so that any real contact distance is nearer.
        state.tangent = targetPoint.copy();
        state.normal = targetPoint.copy();
        state.normal.normalize();
        state.offset = startPoint.copy();
        state.hasHit = false;
        state.nearestDistance = 100000000;
        // The query box is built from state.position and state.displacement, which traceSphere
        // never changes, so every recursion level searches the same world-space region grown by
        // the radius on each side.
        BoundingBox bounds = new BoundingBox();
        bounds.resetToPoint(state.position);
        bounds.extendPoint(state.position.add(state.displacement));
        bounds.minEdge.subtractInPlace(state.radius);
        bounds.maxEdge.addInPlace(state.radius);

        ArrayList triangles = new ArrayList();
        // A diagonal scale of 1/radius per axis goes to the collision behaviour with the box, and
        // the loop below compares the filled triangles directly with startPoint, which sphereCast
        // already divided by the radius.
        Matrix4 inverseRadius = new Matrix4();
        float radiusX = 1.0F / state.radius.x;
        float radiusY = 1.0F / state.radius.y;
        float radiusZ = 1.0F / state.radius.z;
        inverseRadius.m00 = radiusX;
        inverseRadius.m11 = radiusY;
        inverseRadius.m22 = radiusZ;
        inverseRadius.isIdentity = false;
        state.collision.execute(bounds, inverseRadius, triangles, false);

        for (int i = 0; i < triangles.size(); ++i)
        {
            Triangle triangle = (Triangle)triangles.get(i);
            Plane plane = new Plane();
            Vector3 v1 = triangle.vertex1;
            Vector3 v2 = triangle.vertex2;
            Vector3 v3 = triangle.vertex3;
            // The face normal follows the winding v1, v2, v3 through the cross product, and
            // setOrigin puts the plane through v1.
            plane.normal = v2.subtract(v1).cross(v3.subtract(v1));
            plane.normal.normalize();
            plane.setOrigin(v1);
            Vector3 tangent = state.normal;
            // Only faces whose normal points against or across the motion are tested; a face the
            // sphere moves away from (positive dot) is skipped.
            boolean backFacing = plane.normal.dot(tangent) <= 0.0F;
            if (!backFacing)
                continue;

            boolean parallel = false;
            // epsilon is the signed distance of the centre from the plane, and separation is its
            // change per unit of t, where t runs from 0 at startPoint to 1 at startPoint plus
            // targetPoint.
            double epsilon = plane.signedDistance(state.offset);
            double separation = plane.normal.dot(state.tangent);
            double near;
            double far;

            // When the motion is parallel to the plane, a centre one unit or more away never
            // touches it, while a closer centre is already embedded, so contact is taken from t =
            // 0.
            if (FloatUtils.isZero((float)separation))
            {
                if (Math.abs(epsilon) >= 1.0)
                    continue;

                parallel = true;
                near = 0.0;
            }
            else
            {
                // near and far are the t values at which the centre is one unit from the plane.
                // Example: epsilon 3 and separation -4 give separation -0.25, far (-4)(-0.25) = 1
                // and near (-2)(-0.25) = 0.5; at t 0.5 the centre is 3 - 2 = 1 from the plane.
                separation = 1.0 / separation;
                far = (-1.0 - epsilon) * separation;
                near = (1.0 - epsilon) * separation;

                if (!(far > near))
                {
                    double swap = near;
                    near = far;
                    far = swap;
                }

                // If the interval lies wholly after this move or wholly before it, there is no
                // plane contact during the sweep; otherwise near is clamped into 0..1.
                if ((near > 1.0) || (far < 0.0))
                    continue;

                if (near < 0.0)
                    near = 0.0;
                else if (near > 1.0)
                    near = 1.0;
            }

            // hitT starts at the end of the move and is passed to solveQuadratic as the upper
            // bound, so each later vertex or edge root is accepted only if it comes earlier than
            // the contact already found.
            double hitT = 1.0;
            boolean hit = false;
            Vector3 hitPoint = new Vector3();

            if (!parallel)
            {
                // This is the point of the sphere surface that meets the plane at time near: the
                // centre at near, moved one unit against the plane normal.
                Vector3 point = state.offset.subtract(plane.normal).add(state.tangent.scale((float)near));
                Vector3 edgeA = v2.subtract(v1);
                Vector3 edgeB = v3.subtract(v1);
                float a = edgeA.dot(edgeA);
                float b = edgeA.dot(edgeB);
                float c = edgeB.dot(edgeB);
                Vector3 offset = point.subtract(v1);
                float d = offset.dot(edgeA);
                float e = offset.dot(edgeB);
                // The point is inside when the unnormalised barycentric weights uLocal and vLocal
                // are non-negative and their sum is below detAB. Example: edgeA (1,0,0), edgeB
                // (0,1,0) and offset (0.25,0.25,0) give a = c = 1, b = 0, detAB 1, uLocal = vLocal
                // = 0.25 and slack -0.5, so the point is inside.
                float detAB = a * c - b * b;
                float uLocal = d * c - e * b;
                float vLocal = a * e - d * b;
                float slack = (uLocal + vLocal) - detAB;

                if ((slack < 0.0F) && (!(uLocal < 0.0F)) && (!(vLocal < 0.0F)))
                {
                    hitPoint = point.copy();
                    hit = true;
                    hitT = near;
                }
            }

            // The vertex and edge tests run only when the plane contact falls outside the triangle
            // or the motion is parallel to the plane.
            if (!hit)
            {
                Vector3 direction = state.tangent.copy();
                Vector3 origin = state.offset.copy();
                // For vertex v, |origin + t·direction - v|² = 1 gives a = direction·direction, b =
                // 2·direction·(origin - v) and c = |v - origin|² - 1; a root is the time the unit
                // sphere touches v.
                double dotDirDir = direction.lengthSquared();
                DoubleValue solved = new DoubleValue();
                solved.value = 0.0;

                if (solveQuadratic(dotDirDir,
                                   2.0F * direction.dot(origin.subtract(v1)),
                                   v1.subtract(origin).lengthSquared() - 1.0F,
                                   hitT,
                                   solved))
                {
                    hitT = solved.value;
                    hit = true;
                    hitPoint = v1.copy();
                }

                // The second and third vertices are tried only while no earlier test has hit,
                // whereas all three edge tests below run regardless and must beat any earlier
                // root.
                if (!hit && solveQuadratic(dotDirDir,
                                           2.0F * direction.dot(origin.subtract(v2)),
                                           v2.subtract(origin).lengthSquared() - 1.0F,
                                           hitT,
                                           solved))
                {
                    hitT = solved.value;
                    hit = true;
                    hitPoint = v2.copy();
                }

                if (!hit && solveQuadratic(dotDirDir,
                                           2.0F * direction.dot(origin.subtract(v3)),
                                           v3.subtract(origin).lengthSquared() - 1.0F,
                                           hitT,
                                           solved))
                {
                    hitT = solved.value;
                    hit = true;
                    hitPoint = v3.copy();
                }

                Vector3 edge = v2.subtract(v1);
                Vector3 offsetFromOrigin = v1.subtract(origin);
                double dotEdgeEdge = edge.lengthSquared();
                double dotDirEdge = edge.dot(direction);
                double dotEdgeOffset = edge.dot(offsetFromOrigin);

                // This solves for the t at which the centre is exactly one unit from the infinite
                // line through the edge. The leading coefficient -|d|²|e|² + (e·d)² is never
                // positive, and it is zero when the motion runs along the edge, in which case
                // solveQuadratic finds no root.
                if (solveQuadratic(-dotDirDir * dotEdgeEdge + dotDirEdge * dotDirEdge,
                                   2.0F * direction.dot(offsetFromOrigin) * dotEdgeEdge - 2.0 * dotDirEdge * dotEdgeOffset,
                                   (1.0F - offsetFromOrigin.lengthSquared()) * dotEdgeEdge + dotEdgeOffset * dotEdgeOffset,
                                   hitT,
                                   solved))
                {
                    // edgeT places the closest point on the line as a fraction of the edge from
                    // its start; a value outside 0..1 means the contact is on the line beyond the
                    // segment, and it is ignored.
                    double edgeT = (solved.value * dotDirEdge - dotEdgeOffset) / dotEdgeEdge;

                    if ((edgeT >= 0.0) && (edgeT <= 1.0))
                    {
                        hitT = solved.value;
                        hit = true;
                        hitPoint = v1.add(edge.scale((float)edgeT));
                    }
                }

                edge = v3.subtract(v2);
                offsetFromOrigin = v2.subtract(origin);
                dotEdgeEdge = edge.lengthSquared();
                dotDirEdge = edge.dot(direction);
                dotEdgeOffset = edge.dot(offsetFromOrigin);

                if (solveQuadratic(-dotDirDir * dotEdgeEdge + dotDirEdge * dotDirEdge,
                                   2.0F * direction.dot(offsetFromOrigin) * dotEdgeEdge - 2.0 * dotDirEdge * dotEdgeOffset,
                                   (1.0F - offsetFromOrigin.lengthSquared()) * dotEdgeEdge + dotEdgeOffset * dotEdgeOffset,
                                   hitT,
                                   solved))
                {
                    double edgeT = (solved.value * dotDirEdge - dotEdgeOffset) / dotEdgeEdge;

                    if ((edgeT >= 0.0) && (edgeT <= 1.0))
                    {
                        hitT = solved.value;
                        hit = true;
                        hitPoint = v2.add(edge.scale((float)edgeT));
                    }
                }

                edge = v1.subtract(v3);
                offsetFromOrigin = v3.subtract(origin);
                dotEdgeEdge = edge.lengthSquared();
                dotDirEdge = edge.dot(direction);
                dotEdgeOffset = edge.dot(offsetFromOrigin);

                if (solveQuadratic(-dotDirDir * dotEdgeEdge + dotDirEdge * dotDirEdge,
                                   2.0F * direction.dot(offsetFromOrigin) * dotEdgeEdge - 2.0 * dotDirEdge * dotEdgeOffset,
                                   (1.0F - offsetFromOrigin.lengthSquared()) * dotEdgeEdge + dotEdgeOffset * dotEdgeOffset,
                                   hitT,
                                   solved))
                {
                    double edgeT = (solved.value * dotDirEdge - dotEdgeOffset) / dotEdgeEdge;

                    if ((edgeT >= 0.0) && (edgeT <= 1.0))
                    {
                        hitT = solved.value;
                        hit = true;
                        hitPoint = v3.add(edge.scale((float)edgeT));
                    }
                }
            }

            if (hit)
            {
                // Converting t into distance travelled lets contacts from different triangles be
                // compared. The nearest one wins, and its contact point and triangle are kept.
                // hitCount rises each time a nearer contact replaces the previous one, so it can
                // exceed one per call.
                double traveled = hitT * (double)state.tangent.length();
                if (!state.hasHit || (traveled < state.nearestDistance))
                {
                    state.nearestDistance = traveled;
                    state.hitPoint = hitPoint.copy();
                    state.hasHit = true;
                    state.hitTriangle = triangle;
                    state.hitCount++;
                }
            }
        }

        // With no contact in any triangle, the full displacement is applied.
        if (!state.hasHit)
        {
            Vector3 retry = startPoint.add(targetPoint);
            return retry;
        }

        Vector3 next = startPoint.add(targetPoint);
        Vector3 currentPos = startPoint.copy();

        // When the nearest contact is at or beyond totalLength, the sphere advances to totalLength
        // short of it along the motion, and the stored contact point is pulled back by the same
        // amount; otherwise it stays at startPoint. Example: nearestDistance 5 and totalLength 0.5
        // move it 4.5 units.
        if (state.nearestDistance >= totalLength)
        {
            Vector3 step = targetPoint.copy();
            step.normalizeTo((float)(state.nearestDistance - totalLength));
            currentPos = state.offset.add(step);
            step.normalize();
            state.hitPoint.subtractInPlace(step.scale((float)totalLength));
        }

        // The sliding plane passes through the contact point, with its normal pointing from that
        // point towards the new centre.
        Vector3 planeOrigin = state.hitPoint.copy();
        Vector3 primaryAxis = currentPos.subtract(state.hitPoint);
        primaryAxis.normalize();
        Plane primaryPlane = new Plane();
        primaryPlane.normal = primaryAxis.copy();
        primaryPlane.setOrigin(planeOrigin);

        // Project the remaining movement onto the sliding plane.
        Vector3 projected = next.subtract(primaryAxis.scale(primaryPlane.signedDistance(next)));
        Vector3 adjustedTarget = projected.subtract(state.hitPoint);

        // Recursion continues with the projected remainder as the new displacement only while its
        // length is at least totalLength; a shorter remainder ends the sweep at currentPos.
        if (adjustedTarget.length() < totalLength)
            return currentPos;

        return traceSphere(depth + 1, state, currentPos, adjustedTarget);
    }

    /**
     * Returns the nearest intersection of the segment from p1 to p2 with the
     * collision geometry, or null if there is none.
     */
    public static Vector3 closestPointOnMesh(Behavior collision, Vector3 p1, Vector3 p2)
    {
        // Returns null for any missing argument, and also when no triangle is crossed.
        if ((collision == null) || (p1 == null) || (p2 == null))
            return null;

        BoundingBox bbox = new BoundingBox();
        bbox.resetToPoint(p1);
        bbox.extendPoint(p2);
        ArrayList triangles = new ArrayList();
        // Unlike the sweep query in traceSphere, the box here spans the segment with no padding
        // and is passed a null matrix.
        collision.execute(bbox, null, triangles, true);

        Vector3 returnPoint = null;
        Vector3 dir = p2.subtract(p1);
        dir.normalize();
        double bestDist = 100000000;
        // bestDist and selfDist are squared distances, so every distance compared below is squared
        // too.
        double selfDist = p2.subtract(p1).lengthSquared();
        double minX = Math.min(p1.x, p2.x);
        double maxX = Math.max(p1.x, p2.x);
        double minY = Math.min(p1.y, p2.y);
        double maxY = Math.max(p1.y, p2.y);
        double minZ = Math.min(p1.z, p2.z);
        double maxZ = Math.max(p1.z, p2.z);

        for (int idx = 0; idx < triangles.size(); ++idx)
        {
            Triangle triangle = (Triangle)triangles.get(idx);
            Vector3 normal = triangle.getNormal();
            normal.normalize();
            // Triangles whose normal has a positive component along the segment direction are
            // skipped, which leaves faces met from the front or edge-on.
            boolean facing = normal.dot(dir) <= 0.0F;

            if (!facing)
                continue;

            // Each clause fails only when all three vertices lie past the same face of the
            // segment's box, for example every x below minX, so a triangle is kept unless it sits
            // wholly outside the box along some axis.
            if ((!(minX > triangle.vertex1.x) || !(minX > triangle.vertex2.x) || !(minX > triangle.vertex3.x)) &&
                (!(maxX < triangle.vertex1.x) || !(maxX < triangle.vertex2.x) || !(maxX < triangle.vertex3.x)) &&
                (!(minY > triangle.vertex1.y) || !(minY > triangle.vertex2.y) || !(minY > triangle.vertex3.y)) &&
                (!(maxY < triangle.vertex1.y) || !(maxY < triangle.vertex2.y) || !(maxY < triangle.vertex3.y)) &&
                (!(minZ > triangle.vertex1.z) || !(minZ > triangle.vertex2.z) || !(minZ > triangle.vertex3.z)) &&
                (!(maxZ < triangle.vertex1.z) || !(maxZ < triangle.vertex2.z) || !(maxZ < triangle.vertex3.z)))
            {
                // A triangle is skipped when every vertex is at least bestDist, squared, from p1.
                if (!(p1.distanceSquared(triangle.vertex1) >= bestDist) ||
                    !(p1.distanceSquared(triangle.vertex2) >= bestDist) ||
                    !(p1.distanceSquared(triangle.vertex3) >= bestDist))
                {
                    Vector3 intersection = null;
                    Vector3 triNormal = triangle.getNormal();
                    triNormal.normalize();
                    float dot = triNormal.dot(dir);

                    if (!FloatUtils.isZero(dot))
                    {
                        // This is the ray–plane crossing; because dir is a unit vector, distance
                        // is the signed length along the ray. Example: p1 (0,0,0), p2 (0,0,10) and
                        // the plane z = 4 with normal (0,0,-1) give dot -1, n·v1 -4, distance
                        // -((0+4)/-1) = 4, and the crossing (0,0,4).
                        float distance = triangle.vertex1.dot(triNormal);
                        distance = -((triNormal.dot(p1) - distance) / dot);
                        intersection = p1.add(dir.scale(distance));
                    }

                    // The crossing is dropped unless all three isOnSameSide checks pass, each one
                    // pairing a vertex with the other two.
                    if ((intersection != null) &&
                        ((!Triangle.isOnSameSide(intersection, triangle.vertex1, triangle.vertex2, triangle.vertex3)) ||
                         (!Triangle.isOnSameSide(intersection, triangle.vertex2, triangle.vertex1, triangle.vertex3)) ||
                         (!Triangle.isOnSameSide(intersection, triangle.vertex3, triangle.vertex1, triangle.vertex2))))
                    {
                        intersection = null;
                    }

                    if (intersection != null)
                    {
                        double dist = intersection.distanceSquared(p1);
                        double end2Dist = intersection.distanceSquared(p2);

                        // A point on the line whose squared distances to both ends are below the
                        // squared length lies strictly between p1 and p2; in the example these are
                        // 16 and 36 against 100.
                        if ((dist < selfDist) && (end2Dist < selfDist) && (dist < bestDist))
                        {
                            bestDist = dist;
                            returnPoint = intersection;
                        }
                    }
                }
            }
        }

        return returnPoint;
    }

    /**
     * Sweeps an ellipsoid of the given radius through the collision geometry
     * and returns its final position.
     */
    public static Vector3 sphereCast(Behavior collision,
                                     Vector3 startPoint,
                                     Vector3 radius,
                                     Vector3 targetPoint,
                                     Triangle triangle,
                                     DoubleValue collisionCount,
                                     double available,
                                     Vector3 originalTarget)
    {
        // A zero radius component would make the reciprocal scale infinite, so startPoint itself
        // is returned unchanged. targetPoint is a displacement added to the start.
        if ((collision == null) || (radius.x == 0.0F) || (radius.y == 0.0F) || (radius.z == 0.0F))
            return startPoint;

        // The PathState holds the inputs and the nearest-contact results through both sweeps and
        // every recursion level.
        PathState state = new PathState();
        state.position = startPoint.copy();
        state.displacement = targetPoint.copy();
        state.radius = radius.copy();
        state.nearestDistance = 100000000;
        state.collision = collision;
        state.totalLength = available;
        state.hitCount = 0;
        state.hitPoint = new Vector3();

        // The first sweep runs in ellipsoid space, where dividing the position and the
        // displacement by the radius turns the ellipsoid into a unit sphere.
        Vector3 result = traceSphere(0,
                                     state,
                                     state.position.divide(state.radius),
                                     state.displacement.divide(state.radius));
        collisionCount.value = 0.0;

        if (!originalTarget.isZero())
        {
            // The second sweep starts where the first ended. hitCount is reset so that it
            // reflects this pass only.
            state.position = result.multiply(state.radius);
            state.displacement = originalTarget.copy();
            state.hitCount = 0;
            Vector3 targetDiv = originalTarget.divide(state.radius);
            result = traceSphere(0, state, result, targetDiv);
            // collisionCount becomes 1 when the second sweep touched nothing, and 0 when it
            // touched something.
            collisionCount.value = state.hitCount == 0 ? 1 : 0;

            if ((collisionCount.value < 0.5) && (state.hitTriangle != null))
            {
                Vector3 collisionNormal = state.hitTriangle.getNormal();
                collisionNormal.normalize();

                // A contact still gives 1 unless the y magnitude of the hit face normal is
                // strictly the largest of the three; for example, normal (0,1,0) keeps 0, while
                // (0.8,0.6,0) gives 1.
                if (!(Math.abs(collisionNormal.y) > Math.abs(collisionNormal.x)) ||
                    !(Math.abs(collisionNormal.y) > Math.abs(collisionNormal.z)))
                {
                    collisionCount.value = 1.0;
                }
            }
        }

        // The caller's triangle receives the contact triangle scaled back to world units, but only
        // when the last sweep recorded a hit, since hitCount was reset before the second sweep.
        if ((state.hitCount > 0) && (state.hitTriangle != null) && (triangle != null))
        {
            triangle.vertex1 = state.hitTriangle.vertex1.copy();
            triangle.vertex2 = state.hitTriangle.vertex2.copy();
            triangle.vertex3 = state.hitTriangle.vertex3.copy();
            triangle.vertex1.multiplyInPlace(state.radius);
            triangle.vertex2.multiplyInPlace(state.radius);
            triangle.vertex3.multiplyInPlace(state.radius);
        }

        // The result is scaled from ellipsoid space back to world coordinates.
        result.multiplyInPlace(state.radius);
        return result;
    }

    /**
     * Solves a*t^2 + b*t + c = 0 and returns the smallest root in (0, maxRoot).
     */
    private static boolean solveQuadratic(double a, double b, double c, double maxRoot, DoubleValue outRoot)
    {
        double discriminant = (b * b) - (4.0 * a * c);
        // A negative discriminant means there is no real root, so there is no contact.
        if (discriminant < 0.0)
            return false;

        discriminant = Math.sqrt(discriminant);
        double firstRoot = (-b - discriminant) / (2.0 * a);
        double secondRoot = (-b + discriminant) / (2.0 * a);

        // After this swap firstRoot is the larger root, so secondRoot, the earlier time, is tried
        // first. Example: a 1, b -3 and c 2 give roots 1 and 2; with maxRoot 1.5 the result is 1.
        if (!(firstRoot > secondRoot))
        {
            double temp = firstRoot;
            firstRoot = secondRoot;
            secondRoot = temp;
        }

        // Roots must be strictly positive and strictly below maxRoot; when a is zero the roots
        // come out infinite or NaN, fail both checks, and the method returns false.
        if ((secondRoot > 0.0) && (secondRoot < maxRoot))
        {
            outRoot.value = secondRoot;
            return true;
        }

        if ((firstRoot > 0.0) && (firstRoot < maxRoot))
        {
            outRoot.value = firstRoot;
            return true;
        }

        return false;
    }
}
