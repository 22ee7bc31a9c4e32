/*
 * Builds a creature from its Breed and answers rules questions about it: health, team, attack,
 * defense, speed, rank and drops. Most answers come from the breed, read by casting the occupant's
 * sprite. Health is the one value whose bounds are held in code, by setHealth clamping against
 * maxHealth. writeTo and readFrom add a fixed run of fields after Occupant's own data, and both
 * must keep the same order and widths or every later field reads shifted.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A creature on a dungeon map. Its sprite is its Breed; health, mana, moves and action points are
 * Stats. Status effects count down in turns.
 */
public class Actor extends Occupant {
    public final Stat health = new Stat();
    public final Stat mana = new Stat();
    public final Stat moves = new Stat();
    public final Stat actionPoints = new Stat();
    public final Stat bonusActions = new Stat();
    public final Stat pool = new Stat();
    /** 0 neutral, 1 the player's side, 2 monsters. */
    public int team;
    public Actor target;
    public boolean hasTarget;
    public Actor leader;
    public Actor owner;
    public int aiMode;
    public int alertCount;
    public int sortKey;
    public int statusTimer;
    public int abilityCharges;
    public int charges;
    public int woundAmount;
    public int lethality;
    public int movesLeft;
    public int carriedItem;
    public int carriedCount;
    public int extra;
    public int stacks;
    public int timer;
    public int mood;
    public boolean processed;
    public boolean busy;
    public boolean announced;
    public boolean awake;
    public int fearTurns;
    public int confusedTurns;
    public int sleepTurns;
    public int stunTurns;
    public int blindTurns;
    public int demoralizedTurns;
    public int madnessTurns;
    public int webTurns;
    public int immobileTurns;
    public int curseTurns;
    public int markedTurns;
    public int slowTurns;
    public int poison;

    /**
     * With a null breed, or a breed without stats, team stays 0 and health keeps the Stat
     * defaults. Otherwise both current and max health start at the breed's hp.
     */
    public Actor(TileMap map, Breed breed) {
        super(breed);
        this.map = map;
        if (breed != null) {
            this.team = breed.team;
            if (breed.stats != null) {
                health.set(breed.stats.hp);
                health.setMax(breed.stats.hp);
            }
        }
    }

    @Override
    public final boolean isActor() {
        return true;
    }

    public final Breed getBreed() {
        return (Breed) sprite;
    }

    public int maxHealth() {
        // The breed's hp wins over health's stored max, so a max restored by readFrom only counts
        // for breeds without stats. Example: breed hp 20 and stored max 30 give 20.
        Breed breed = getBreed();
        return breed != null && breed.stats != null ? breed.stats.hp : health.getMax();
    }

    public final int getHealth() {
        return health.get();
    }

    public final void setHealth(int value) {
        // Clamps into 0..maxHealth(). Example: with a max of 20, 25 becomes 20 and -3 becomes 0.
        health.set(Math.max(Math.min(value, maxHealth()), 0));
    }

    /** Turns the actor cannot be hurt: a boss guarded by his group's guardians is invulnerable. */
    public final int getInvulnerability(FamiliarGroup group) {
        // The result comes only from the breed's invincible flag: 1 if set, else 0.
        return getBreed().invincible ? 1 : 0;
    }

    public final boolean isAlive() {
        return health.get() > 0;
    }

    /** Moving on by itself (along a route it must finish) before anything else happens. */
    public final boolean isActive() {
        // A dead actor is never active, even while busy is still set.
        return busy && isAlive();
    }

    public final boolean isHero() {
        return getBreed().tameable;
    }

    public final boolean isBoss() {
        return getBreed().isBoss;
    }

    public final boolean isMarked() {
        return markedTurns > 0;
    }

    public final boolean isPartyMember() {
        // Team 1 without the Player counts as party members, so the hero's own Player instance is
        // left out.
        return team == 1 && !(this instanceof Player);
    }

    /** A member of one of the map's hand slots (the companions the hero took along). */
    public final boolean isSlotMember() {
        return isHandOwner();
    }

    public final boolean isRecruitable() {
        return getBreed().tameable;
    }

    public final boolean isSpecialObject() {
        return getBreed().isStatic;
    }

    public final boolean isHandOwner() {
        Breed breed = getBreed();
        // Only breed kinds 195, 196 and 197 pass this test.
        return breed.kind >= 195 && breed.kind < 198;
    }

    public int getDamage() {
        Breed breed = getBreed();
        // A breed without stats deals 1 damage, while its defense and speed below count as 0.
        return breed.stats == null ? 1 : breed.stats.damage;
    }

    public final int getAttack() {
        return getDamage();
    }

    public int getDefense(boolean withGear) {
        Breed breed = getBreed();
        return breed.stats == null ? 0 : breed.stats.defense;
    }

    public final int getPower() {
        // Uses defense without gear. Example: damage 5 and defense 3 give 8.
        return getDamage() + getDefense(false);
    }

    public final int agility() {
        Breed breed = getBreed();
        return breed.stats == null ? 0 : breed.stats.speed;
    }

    public final int getRank() {
        return getBreed().level;
    }

    public final int getItemId() {
        return carriedItem;
    }

    public final int getDropId() {
        // A carried item always takes precedence; the breed's extra drop is used only while
        // carriedItem is 0.
        return carriedItem != 0 ? carriedItem : getBreed().extraDrop;
    }

    public final int baseActions() {
        return 1;
    }

    /**
     * setActions and setActionPoints both write the same actionPoints stat.
     */
    public final void setActions(int count) {
        actionPoints.set(count);
    }

    public final void setMoves(int count) {
        moves.set(count);
    }

    public final void setActionPoints(int count) {
        actionPoints.set(count);
    }

    public final void setCharges(int count) {
        charges = count;
    }

    public final void setAction(int action) {
        actionId = action;
    }

    public final void setState(int state) {
        aiMode = state;
    }

    /** Turns toward the cell offset (dx, dy); only the horizontal side shows. */
    public final void face(int dx, int dy) {
        // A dx of 0 keeps the current facing, and dy never changes it.
        if (dx != 0) {
            flipped = dx < 0;
        }
    }

    public final void moveBy(int dx, int dy) {
        position.x += dx;
        position.y += dy;
    }

    @Override
    public void writeTo(DataOutputStream out, boolean is16BitCoords) throws IOException {
        // Health, max, mana, aiMode and carriedCount go out as 16-bit shorts; team, action points,
        // status turns and poison go out as single bytes. readByte sign-extends on reading, so
        // byte fields come back intact only in -128..127.
        super.writeTo(out, is16BitCoords);
        out.writeShort(health.get());
        out.writeShort(health.getMax());
        out.writeShort(mana.get());
        out.writeByte(team);
        out.writeShort(aiMode);
        out.writeInt(carriedItem);
        out.writeShort(carriedCount);
        out.writeByte(actionPoints.get());
        out.writeByte(fearTurns);
        out.writeByte(confusedTurns);
        out.writeByte(sleepTurns);
        out.writeByte(stunTurns);
        out.writeByte(blindTurns);
        out.writeByte(poison);
    }

    @Override
    public void readFrom(TileMap map, DataInputStream in, int version, boolean is16BitCoords) throws IOException {
        super.readFrom(map, in, version, is16BitCoords);
        // The read order mirrors writeTo exactly. Health is set straight on the Stat here, not
        // through setHealth, so the saved value is not clamped to maxHealth.
        health.set(in.readShort());
        health.setMax(in.readShort());
        mana.set(in.readShort());
        team = in.readByte();
        aiMode = in.readShort();
        carriedItem = in.readInt();
        carriedCount = in.readShort();
        actionPoints.set(in.readByte());
        fearTurns = in.readByte();
        confusedTurns = in.readByte();
        sleepTurns = in.readByte();
        stunTurns = in.readByte();
        blindTurns = in.readByte();
        poison = in.readByte();
    }
}
