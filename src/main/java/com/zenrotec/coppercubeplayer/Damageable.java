package com.zenrotec.coppercubeplayer;

/**
 * Contract for health, armor and lives; no behaviour is defined here.
 */
public interface Damageable {
    public void applyDamage();
    public boolean isAlive();
    public int getHealth();
    public int getMaxHealth();
    public boolean isInvulnerable();
    public int getArmor();
    public int getMaxArmor();
    public void resetHealth();
    public int getLives();
    public int getMaxLives();
}
