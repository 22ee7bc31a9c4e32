package unnamed;

/**
 * Receives the properties chosen in the puzzle properties dialog.
 */
public interface SettingsListener {
    void applySettings(int colorMode, int width, int height, String name, String altName, boolean twoLine, int[] pixels);
}
