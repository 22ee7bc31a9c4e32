package unnamed;

// Stand-in for a renamed Firebase measurement internal: the measurement configuration (HttpTask types 6/7 read it
// and use no member of it).
public class ConfigHolder {
}
