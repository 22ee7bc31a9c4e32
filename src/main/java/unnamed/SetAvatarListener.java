package unnamed;

public class SetAvatarListener {
}
