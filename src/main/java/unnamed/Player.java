/*
 * The hero as an Actor on a dungeon map, on team 1 and built from GameTables.findReward(180). It
 * adds its own energy, gold, hint charge and satiety stats, an inventory and a pet list. Getters
 * expose Actor's health, mana and action points, and the damage and defense boost fields are added
 * on top of Actor's values.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The hero on a dungeon map. It carries the run's items and gold, its mana and energy, and the
 * pets caught on the way. Its breed is kind 180.
 */
public class Player extends Actor {
    public static final int KIND = 180;
    public final Stat energy = new Stat();
    public final Stat gold = new Stat();
    public final Stat hintCharges = new Stat();
    public final Stat satiety = new Stat();
    public int lightBonus;
    public int effectLevel;
    public int perception;
    public final Inventory items = new Inventory();
    public final ArrayList pets = new ArrayList();
    public int shield;
    public int stealthTimer;
    public int damageBoost;
    public int defenseBoost;
    public int vials;
    public final BaseLevel level;

    public Player(BaseLevel level) {
        // Actor gets the level only when it is a TileMap and null otherwise, while the level field
        // below keeps the level in every case.
        super(level instanceof TileMap ? (TileMap) level : null, GameTables.findReward(KIND));
        this.level = level;
        this.team = 1;
    }

    /**
     * Raises the vials counter and the inventory's item 192 by the same count, so the two move
     * together.
     */
    public final void addVials(int count) {
        vials += count;
        items.add(192, count);
    }

    public final int getGold() {
        return gold.get();
    }

    public final void setGold(int value) {
        gold.set(value);
    }

    public final int getMana() {
        return mana.get();
    }

    public final int getMaxMana() {
        return mana.getMax();
    }

    public final void setMana(int value) {
        mana.set(value);
    }

    public final void setSatiety(int value) {
        satiety.set(value);
    }

    public final void setEnergy(int value) {
        energy.set(value);
    }

    public final int getMaxSatiety() {
        return satiety.getMax();
    }

    public final int getPerception() {
        return perception;
    }

    public final int getHp() {
        return health.get();
    }

    /**
     * Returns the same energy stat as getEnergy.
     */
    public final int getEp() {
        return energy.get();
    }

    public final int getEnergy() {
        return energy.get();
    }

    public final int getAp() {
        return actionPoints.get();
    }

    @Override
    public int getDamage() {
        // The boost is added to whatever Actor computes: a base of 10 with damageBoost 3 gives 13.
        return super.getDamage() + damageBoost;
    }

    @Override
    public int getDefense(boolean withGear) {
        // defenseBoost is added whether or not gear is counted.
        return super.getDefense(withGear) + defenseBoost;
    }
}
