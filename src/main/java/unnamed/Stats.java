package unnamed;

/**
 * Five combat values of a breed or a pet: health, damage, defense, speed and luck. The
 * constructor takes them in that order.
 */
public class Stats {
    public int hp;
    public int damage;
    public int defense;
    public int speed;
    public int luck;

    public Stats(int hp, int damage, int defense, int speed, int luck) {
        this.hp = hp;
        this.damage = damage;
        this.defense = defense;
        this.speed = speed;
        this.luck = luck;
    }
}
