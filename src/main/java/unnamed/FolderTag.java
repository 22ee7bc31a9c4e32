package unnamed;

public class FolderTag {
}
