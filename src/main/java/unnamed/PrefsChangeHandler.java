package unnamed;

class PrefsChangeHandler {
}
