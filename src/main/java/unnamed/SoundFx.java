package unnamed;

public class SoundFx {
}
