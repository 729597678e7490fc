package com.zenrotec.coppercubeplayer;

import java.util.Comparator;

/**
 * Sorts scene nodes so that the farthest entries render first.
 */
public final class FarthestFirstComparator implements Comparator
{
    public Vector3 viewPoint;
    final SceneManager owner;

    /**
     * Creates one comparator for ordering scene nodes by farthest distance first.
     */
    public FarthestFirstComparator(SceneManager owner, Vector3 viewPoint)
    {
        this.owner = owner;
        this.viewPoint = viewPoint;
    }

    @Override
    public final int compare(Object a0, Object a1)
    {
        SceneNode i = (SceneNode)a0;
        SceneNode j = (SceneNode)a1;
        // Squared distances keep the same order without a square root. The larger distance sorts
        // first, so drawing runs back to front. Ties compare equal.
        float p1 = viewPoint.distanceSquared(i.worldTransform.getTranslation());
        float p2 = viewPoint.distanceSquared(j.worldTransform.getTranslation());
        if (p1 < p2)
            return 1;
        else if (p1 > p2)
            return -1;
        else
            return 0;
    }
}
