package unnamed;

/** Where BuildingIcons takes the sprites it draws from; null means the guild map's sheet. */
public interface SpriteSource {
    SpriteSheet getSprite();
}
