package unnamed;

public class FamiliarGroup {
}
