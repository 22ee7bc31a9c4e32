package unnamed;

public class HintDismissListener {
}
