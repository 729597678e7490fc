package com.zenrotec.coppercubeplayer;

/**
 * Internal deferred removal request owned by {@link SceneManager}.
 */
public final class PendingRemoval
{
    public SceneNode node;
    /**
     * A Clock.getTime() value; the node is detached once the clock passes it.
     */
    public int expireTime;
    /**
     * Owning scene manager for this removal request.
     */
    final SceneManager owner;

    /**
     * Creates one deferred removal request owned by {@code owner}.
     */
    protected PendingRemoval(SceneManager owner)
    {
        this.owner = owner;
    }
}
