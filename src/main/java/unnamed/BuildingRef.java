/*
 * Rolls, levels and serializes one unit built from a template found with GameTables.findReward.
 * The first constructor derives base stats and a flag bitmask from a generator seeded with the id.
 * The second reads the same fields back in the order write emits them. Experience lives in pool;
 * setExperience clamps it to a cap from getTierValue and recomputes level. interpolate spreads
 * each base stat between a zone minimum and the rolled value by level, and updateDerived stores
 * the results in derivedStats. The timer and effect pair carries a temporary item effect that adds
 * hp while the timer is positive.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BuildingRef {
    /**
     * Derived from xp by setExperience; never written by write, recomputed on every read.
     */
    public int level;
    public final Stats stats;
    public final Stats derivedStats;
    /**
     * Holds the xp, stored through setEncoded and read back through getDecoded.
     */
    public final DelegatingHolder pool;
    /**
     * Starts as the same object as template; write stores it only when the reference differs.
     */
    public Breed activeTemplate;
    public final Breed template;
    public final int id;
    public final int rank;
    public int flags;
    /**
     * Bits 0 to 2 steer getTierValue(true); serialized only when non-zero.
     */
    public int extraFlags;
    public String name;
    /**
     * While positive, effect must be set, because updateDerived and write dereference it.
     */
    public int timer;
    public Item2 effect;

    public BuildingRef(final int templateId, final int id, final int rank) {
        this.stats = new Stats(0, 0, 0, 0, 0);
        this.derivedStats = new Stats(0, 0, 0, 0, 0);
        this.pool = new DelegatingHolder(14, false);
        this.activeTemplate = (this.template = GameTables.findReward(templateId));
        this.id = id;
        this.rank = rank;
        // Seeded by the id, so the same id always rolls the same stats and flags
        final Logger2 rng = new Logger2(id);
        rng.nextRandom();
        // roll0 picks the stat (0 hp, 1 damage, 2 defense) whose lower bound is raised to the
        // midpoint in the strong branch; roll2 picks the stat whose upper bound is cut in either
        // branch.
        final int roll0 = rng.nextInt(3);
        final int roll2 = rng.nextInt(3);
        int low0 = GameTables.zoneB.hp;
        int high0 = GameTables.zoneC.hp;
        int low2 = GameTables.zoneB.damage;
        int high2 = GameTables.zoneC.damage;
        int low3 = GameTables.zoneB.defense;
        int high3 = GameTables.zoneC.defense;
        // Locked, special or rank 3+ units get a raised floor on one stat and keep 80% of the
        // remaining range on another; all others only lose the top half of one range. Example with
        // hp bounds 10..30: the strong branch with roll0 = roll2 = 0 gives 20..28, the other
        // branch with roll2 = 0 gives 10..20.
        if (this.template.locked || this.template.special || rank >= 3) {
            if (roll0 == 0) {
                low0 = (low0 + high0) / 2;
            } else if (roll0 == 1) {
                low2 = (low2 + high2) / 2;
            } else {
                low3 = (low3 + high3) / 2;
            }
            if (roll2 == 0) {
                high0 = low0 + (high0 - low0) * 80 / 100;
            } else if (roll2 == 1) {
                high2 = low2 + (high2 - low2) * 80 / 100;
            } else {
                high3 = low3 + (high3 - low3) * 80 / 100;
            }
        }
        else {
            if (roll2 == 0) {
                high0 = (high0 + low0) / 2;
            }
            else if (roll2 == 1) {
                high2 = (high2 + low2) / 2;
            }
            else {
                high3 = (high3 + low3) / 2;
            }
        }
        this.stats.hp = rng.nextIntInRange(low0, high0);
        this.stats.damage = rng.nextIntInRange(low2, high2);
        this.stats.defense = rng.nextIntInRange(low3, high3);
        final int tierRoll = rng.nextInt(100);
        // A roll below 35 gives speed 3, 35 to 74 gives 4, 75 and up gives 5.
        this.stats.speed = ((tierRoll >= 35) ? ((tierRoll < 75) ? 4 : 5) : 3);
        rng.nextRandom();
        this.flags = 0;
        final int[] bitFlags = GameTables.bitFlags;
        // Each of the first ten table flags that the template supports is kept on a roll below 75.
        for (int i = 0; i < 10; i++) {
            final int fl = bitFlags[i];
            if (this.template.supportsFlag(fl) && rng.nextInt(100) < 75) {
                this.flags |= fl;
            }
        }
        // Flag 1024 is granted without a roll whenever the template supports it; the stream
        // constructor adds it to older saves the same way.
        if (this.template.supportsFlag(1024)) {
            this.flags |= 1024;
        }
        // Bits 0x70000 form a tier field read by getTierFlag: 0x10000, 0x20000, 0x30000 or all
        // three bits. Variant 191 gets all three, locked templates get 0x30000, and the others
        // split 20/55/25 across the three lower values by the r3 roll.
        if (this.template.slotCount > 0 && rng.nextInt(100) < 75) {
            if (this.template.variant == 191) {
                this.flags |= 458752;
            }
            else if (this.template.locked) {
                this.flags |= 196608;
            }
            else {
                final int r3 = rng.nextInt(100);
                this.flags |= ((r3 < 20) ? 65536 : ((r3 < 75) ? 131072 : 196608));
            }
        }
        if (rng.nextInt(100) < 30) {
            this.flags |= 1;
        }
        if (rng.nextInt(100) < 22) {
            this.flags |= 1048576;
        }
        final int r2 = rng.nextInt(100);
        // Below 10 sets 128, 10 to 19 sets 256, otherwise neither.
        if (r2 < 20) {
            this.flags |= ((r2 < 10) ? 128 : 256);
        }
        // A second chance at the tier field, only if the step above left it empty: 25% to roll,
        // then 10% for all three bits, else the same 20/55/25 split.
        if ((this.flags & 0x70000) == 0x0 && rng.nextInt(100) < 25) {
            if (rng.nextInt(100) < 10) {
                this.flags |= 458752;
            }
            else {
                final int r3 = rng.nextInt(100);
                this.flags |= ((r3 < 20) ? 65536 : ((r3 < 75) ? 131072 : 196608));
            }
        }
        // Of the flags in mask 0x3E at most one is kept, picked at random
        if ((this.flags & 0x3E) != 0x0) {
            int total = 0;
            int bit = 0;
            // Walks bits 0 to 5. Each pass clears the bit just checked from fields, so the loop
            // stops after bit 5; total counts the flags set inside mask 0x3E.
            for (int fields = 62; fields != 0; ++bit, fields &= ~(1 << bit - 1)) {
                if ((fields & 1 << bit) != 0x0 && (this.flags & 1 << bit) != 0x0) {
                    ++total;
                }
            }
            if (total > 1) {
                final int chosen = rng.nextInt(total);
                bit = 0;
                int index = 0;
                // Here bit counts the set flags met so far, in ascending order, and all but the
                // chosen-th are cleared. Example: bits 1 and 3 set with chosen = 1 keeps bit 3 and
                // clears bit 1.
                for (int fields2 = 62; fields2 != 0; ++index, fields2 &= ~(1 << index - 1)) {
                    if ((fields2 & 1 << index) != 0x0) {
                        if ((this.flags & 1 << index) != 0x0) {
                            if (bit != chosen) {
                                this.flags &= ~(1 << index);
                            }
                            ++bit;
                        }
                    }
                }
            }
        }
        else if (rng.nextInt(100) < 20) {
            this.flags |= GameTables.bonusTable.pick(rng);
        }
        // Skipped if 0x200 or 0x800 is already set, or if the template kind is not listed in
        // tileLinksB[10].
        if ((this.flags & 0xA00) == 0x0 && CommonUtils.containsInt(GameTables.tileLinksB[10], this.template.kind) && rng.nextInt(100) < 20) {
            this.flags |= GameTables.bonusRanges.pick(rng);
        }
        for (final SizeSpec def : GameTables.stages) {
            // Clears the bits held in def.width from flags for every stage whose threshold x the
            // rank has not reached.
            if (rank < def.x) {
                this.flags &= ~def.width;
            }
        }
        // Rank 0 starts at 0 xp, any other rank at the threshold of level rank + 1; rank 2 gives
        // xpForLevel(3) = 900. extraFlags is still 0 here, so the cap comes from cardPoints[0].
        this.setExperience((rank == 0) ? 0 : xpForLevel(rank + 1));
    }
    
    /**
     * Estimates the level from a square root of the scaled xp, then moves it by one step against
     * the xpForLevel thresholds. Example: 1000 xp lies between 900 (level 3) and 1800 (level 4),
     * giving 3.
     */
    public static int levelFor(final int xp) {
        if (xp <= 0) {
            return 1;
        }
        final int level = (int)(Math.sqrt(MathUtil.scaled(xp, 300, 8, 1)) / 2.0 + 0.5);
        return (xp < xpForLevel(level)) ? (level - 1) : ((xp >= xpForLevel(level + 1)) ? (level + 1) : level);
    }
    
    /**
     * Level L needs 300 × (L−1)L/2 xp: 0 for level 1, 300 for 2, 900 for 3, 1800 for 4. (L−1)L is
     * always even, so the halving is exact.
     */
    public static int xpForLevel(final int level) {
        return (level - 1) * level / 2 * 300;
    }
    
    /**
     * True only for a positive duration and item ids 236, 251 or 252, the same ids that give an hp
     * bonus in updateDerived; item must be non-null.
     */
    public static boolean hasEffect(final int durationSeconds, final Item2 item) {
        return durationSeconds > 0 && CommonUtils.equalsAny(item.itemId, 236, 251, 252);
    }
    
    /**
     * Returns the xp actually gained after setExperience clamps it. Example: with a cap of 900 and
     * 800 stored, adding 300 stores 900 and returns 100.
     */
    public final int tickAmount(final int amount) {
        if (amount <= 0) {
            return 0;
        }
        final int xpBefore = this.pool.getDecoded();
        this.setExperience(xpBefore + amount);
        return this.pool.getDecoded() - xpBefore;
    }
    
    /**
     * Starts at min plus 20% of the gap to potential, then adds (level−1)/20 of what remains, so
     * level 21 reaches potential; the +333 shifts each integer division. Example with min 10 and
     * potential 30: the floor is 14, level 11 gives 22 and level 21 gives 30.
     */
    public final int interpolate(final int min, final int potential) {
        final int delta = potential - min;
        final int floorStat = (min * 1000 + 200 * delta + 333) / 1000;
        return floorStat + (1000 * (this.level - 1) * (potential - floorStat) / 20 + 333) / 1000;
    }
    
    public final void decrementTimer() {
        // Reaching zero or below drops the effect and pins the timer at 0, so it never stays
        // negative.
        if (--this.timer <= 0) {
            this.effect = null;
            this.timer = 0;
        }
    }
    
    public final int getTierValue(final boolean unlockedOnly) {
        // With unlockedOnly, returns cardPoints at the index of the lowest clear bit among
        // extraFlags bits 0 to 2; 0b011 gives cardPoints[2]. If all three bits are set, it falls
        // back to cardPoints[rank].
        if (unlockedOnly) {
            int i = 0;
            while (i < 3) {
                if ((this.extraFlags & 1 << i) == 0x0) {
                    return GameTables.cardPoints[i];
                }
                ++i;
            }
        }
        return GameTables.cardPoints[this.rank];
    }
    
    public final int getTierFlag(final boolean checkLevel) {
        // With checkLevel, a level below the stage level of the whole 0x70000 field makes the tier
        // count as 0.
        if (checkLevel && this.level < GameTables.getStageLevel(458752)) {
            return 0;
        }
        // Maps the tier field to 0, 1, 3 or 5; any other combination, such as all three bits,
        // yields 1.
        switch (this.flags & 0x70000) {
            case 0: {
                return 0;
            }
            case 65536: {
                return 1;
            }
            case 131072: {
                return 3;
            }
            case 196608: {
                return 5;
            }
            default: {
                return 1;
            }
        }
    }
    
    public final boolean hasFlag(final int flag, final boolean checkLevel) {
        // True when any bit of flag is set; with checkLevel the unit must also be at or above that
        // flag's stage level.
        return (!checkLevel || this.level >= GameTables.getStageLevel(flag)) && (this.flags & flag) != 0x0;
    }
    
    public final void updateDerived(final boolean lightweight) {
        int derivedValue = this.interpolate(GameTables.zoneA.hp, this.stats.hp);
        this.derivedStats.hp = derivedValue;
        int bonus;
        // The hp bonus applies only while the timer runs: 5 for items 236 and 251, 10 for 252.
        if (this.timer > 0) {
            if (CommonUtils.equalsAny(this.effect.itemId, 236, 251)) {
                bonus = 5;
            }
            else if (this.effect.itemId == 252) {
                bonus = 10;
            }
            else {
                bonus = 0;
            }
        }
        else {
            bonus = 0;
        }
        this.derivedStats.hp = bonus + derivedValue;
        // Lightweight refreshes hp only; damage, defense and speed keep whatever the last full
        // call stored.
        if (lightweight) {
            return;
        }
        this.derivedStats.damage = this.interpolate(GameTables.zoneA.damage, this.stats.damage);
        this.derivedStats.defense = this.interpolate(GameTables.zoneA.defense, this.stats.defense);
        this.derivedStats.speed = this.interpolate(GameTables.zoneA.speed, this.stats.speed);
    }
    
    public final void write(final DataOutputStream out, final boolean includeState) throws IOException {
        final boolean hasExtraFlags = this.extraFlags != 0;
        final boolean hasName = !CommonUtils.isNullOrEmpty(this.name);
        final boolean hasTransformation = this.activeTemplate != this.template;
        // Header bits: 1 = extra flags, 2 = name, 4 = different active template
        int headerFlags = 0;
        if (hasExtraFlags) {
            headerFlags |= 0x1;
        }
        if (hasName) {
            headerFlags |= 0x2;
        }
        if (hasTransformation) {
            headerFlags |= 0x4;
        }
        out.writeByte(headerFlags);
        // Field order here must match the stream constructor, which resolves this kind again with
        // findReward.
        CommonUtils.writeCompactInt(out, this.template.kind);
        out.writeInt(this.id);
        out.writeByte(this.rank);
        if (hasTransformation) {
            CommonUtils.writeCompactInt(out, this.activeTemplate.kind);
        }
        // Stats go out as single bytes and are read back masked to 0..255, so only values in that
        // range round-trip.
        out.writeByte(this.stats.hp);
        out.writeByte(this.stats.damage);
        out.writeByte(this.stats.defense);
        out.writeByte(this.stats.speed);
        out.writeInt(this.flags);
        // Placeholder int; the reader skips it.
        out.writeInt(0);
        if (hasExtraFlags) {
            out.writeByte(this.extraFlags);
        }
        if (hasName) {
            CommonUtils.writeShortString(out, this.name);
        }
        // When state is left out, the reader must be told not to expect it, and it then recomputes
        // xp from the rank.
        if (includeState) {
            out.writeInt(this.pool.getDecoded());
            out.writeInt(0);
            // The timer is read back as a signed byte, and the effect id follows only when the
            // timer is positive.
            out.writeByte(this.timer);
            if (this.timer > 0) {
                out.writeShort(this.effect.itemId);
            }
        }
    }
    
    public final void setExperience(int xp) {
        // 0 is stored as is; any other value is clamped to 0..xpForLevel(getTierValue(true)), so a
        // cap of level 5 allows 3000 xp. Level is then recomputed from the stored value.
        if (xp != 0) {
            xp = CommonUtils.clampInt(xp, 0, xpForLevel(this.getTierValue(true)));
        }
        this.pool.setEncoded(xp);
        this.level = levelFor(xp);
    }
    
    public BuildingRef(final DataInputStream inputStream, final boolean readExtendedData, final int saveVersion) throws IOException {
        this.stats = new Stats(0, 0, 0, 0, 0);
        this.derivedStats = new Stats(0, 0, 0, 0, 0);
        this.pool = new DelegatingHolder(14, false);
        final int headerFlags = inputStream.readByte();
        final int templateId = CommonUtils.readCompactInt(inputStream);
        this.template = GameTables.findReward(templateId);
        this.id = inputStream.readInt();
        // Rank is read unsigned, unlike headerFlags.
        final int rank = inputStream.readByte() & 0xFF;
        this.rank = rank;
        if ((headerFlags & 0x4) != 0x0) {
            final int activeTemplateId = CommonUtils.readCompactInt(inputStream);
            this.activeTemplate = GameTables.findReward(activeTemplateId);
        }
        else {
            this.activeTemplate = this.template;
        }
        this.stats.hp = (inputStream.readByte() & 0xFF);
        this.stats.damage = (inputStream.readByte() & 0xFF);
        this.stats.defense = (inputStream.readByte() & 0xFF);
        this.stats.speed = (inputStream.readByte() & 0xFF);
        this.flags = inputStream.readInt();
        inputStream.readInt();
        // extraFlags must be loaded before setExperience below, because the xp cap reads it
        // through getTierValue(true).
        if ((headerFlags & 0x1) != 0x0) {
            this.extraFlags = (inputStream.readByte() & 0xFF);
        }
        if ((headerFlags & 0x2) != 0x0) {
            this.name = CommonUtils.readShortString(inputStream);
        }
        // Saves before version 27 get flag 1024 added, just as the rolling constructor grants it.
        if (saveVersion < 27 && this.template.supportsFlag(1024)) {
            this.flags |= 1024;
        }
        if (readExtendedData) {
            this.setExperience(inputStream.readInt());
            inputStream.readInt();
            this.timer = inputStream.readByte();
            if (this.timer > 0) {
                final int itemId = inputStream.readShort() & 0xFFFF;
                // The effect is looked up by id in BoardState.activeItemsById and cast to Item2.
                this.effect = (Item2) BoardState.activeItemsById.get(itemId);
            }
        }
        else {
            this.setExperience((rank == 0) ? 0 : xpForLevel(rank + 1));
        }
    }

    /** Charges of the companion's skill it brings into the dungeon. */
    public int count = 1;
    /** Taken into the dungeon: away from the guild until the run ends. */
    public boolean away;

    /**
     * Only marks the unit away; count, timer and effect are left untouched.
     */
    public final void detach() {
        this.away = true;
    }

    /** A pet's food works while its satiety timer runs (GuildClickListener's buff picker). */
    public static boolean hasBuffEffect(int timer, Item2 food) {
        // Unlike hasEffect, any non-null item counts, whatever its id.
        return timer > 0 && food != null;
    }

    /** The companion's item effect; with active, only while its timer runs. */
    public final Item2 getEffect(boolean active) {
        // Without active, the stored effect is returned whatever the timer says.
        return active && this.timer <= 0 ? null : this.effect;
    }

    /** Back from the dungeon: the companion's running effect ends. */
    public final void reset() {
        this.timer = 0;
        this.effect = null;
    }
}
