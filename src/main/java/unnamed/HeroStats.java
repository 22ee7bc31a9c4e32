/*
 * Mutable record of a hero's numeric stats and flags, read and written directly through public
 * fields, with no logic of its own.
 */
package unnamed;

public final class HeroStats {

	public int rank;
	public double weight;
	public int speed;
	public double rate;
	public int tier;
	public int count;
	public int level;
	public double multiplier;
	public int slots;
	public boolean flagged;
	public int bonus;
	public int cap;
	public boolean active;
	public boolean unlocked;
	public int xp;
	public int power;
}
