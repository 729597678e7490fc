package com.zenrotec.coppercubeplayer;

import java.util.Comparator;

/**
 * Sorts scene nodes so that the nearest entries render first.
 */
public final class NearestFirstComparator implements Comparator
{
    public Vector3 viewPoint;
    final SceneManager owner;

    /**
     * Creates one comparator for ordering scene nodes by nearest distance first.
     */
    public NearestFirstComparator(SceneManager owner, Vector3 viewPoint)
    {
        this.owner = owner;
        this.viewPoint = viewPoint;
    }

    @Override
    public final int compare(Object a0, Object a1)
    {
        SceneNode i = (SceneNode)a0;
        SceneNode j = (SceneNode)a1;
        // Squared distances keep the same order without a square root. The smaller distance sorts
        // first. Ties compare equal and keep traversal order, since the sort is stable.
        float p1 = viewPoint.distanceSquared(i.worldTransform.getTranslation());
        float p2 = viewPoint.distanceSquared(j.worldTransform.getTranslation());
        if (p1 > p2)
            return 1;
        else if (p1 < p2)
            return -1;
        else
            return 0;
    }
}
