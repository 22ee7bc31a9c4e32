package unnamed;

public class City {
}
