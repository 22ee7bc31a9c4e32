package unnamed;

public class DeletedMarker {
}
