package unnamed;

/**
 * The kind of one dungeon level (GameTables.battleSetups[level]): its zone and look, the weather
 * and light, whether allies or a dragon appear, its exit, and the battle setup of an autonomous
 * run.
 */
public class CellBiome {
    public final int currentZone;
    public BattleSetup battleSetup;
    public DungeonTheme theme;
    public boolean dragon;
    public boolean allies;
    public boolean weather;
    public boolean snowy;
    public boolean sunny;
    public boolean moonlit;
    public boolean isForest;
    public boolean rescueEgypt;
    public boolean hasExit = true;
    public boolean skipCounting;
    public boolean expert;
    public boolean master;
    public boolean hardcore;
    public boolean puzzleMode;
    public boolean suppressPrompt;
    public boolean useAltSprite;
    public boolean grouped;
    public int goldIcon;
    public boolean hasBonusSlot;
    public boolean gridLayout;
    /** The ingredient item found in this biome. */
    public int biomeId;
    public int particleCount = 5;
    public int valor;
    public int primaryShardItem;
    public int secondaryShardItem;
    public Modifier2[] costsDefault;

    public CellBiome(int currentZone, BattleSetup battleSetup) {
        this.currentZone = currentZone;
        this.battleSetup = battleSetup;
    }
}
