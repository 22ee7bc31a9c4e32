package unnamed;

public class ToolModes {
}
