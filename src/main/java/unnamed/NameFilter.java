package unnamed;

import java.io.File;
import java.io.FilenameFilter;

/** Puzzle files (.ujc) that the puzzles directory does not hold yet. */
public final class NameFilter implements FilenameFilter {
    public final File puzzlesDir;

    public NameFilter(File puzzlesDir) {
        this.puzzlesDir = puzzlesDir;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".ujc") && (puzzlesDir == null || !new File(puzzlesDir, name).exists());
    }
}
