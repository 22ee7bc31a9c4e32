package unnamed;

public class GuildOpenTask {
}
