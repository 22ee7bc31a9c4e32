package unnamed;

class MarkupRenderer {
}
