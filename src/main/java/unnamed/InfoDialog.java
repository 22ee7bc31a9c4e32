package unnamed;

public class InfoDialog {
}
