/*
 * Sizes an int hash table for width*height cells; the constructor fixes the row layout, and
 * allocate must run before table is used.
 */
package unnamed;

public final class ColorHistogram {
    public int capacity;
    public int limit;
    public int[] table;
    public final int wordCount;
    public final int rowStride;
    public int sizeIndex;
    public int count;
    public int lastIndex;

    public ColorHistogram(int width, int height) {
        // This is the ceiling of cells/32. For example, 10x10 gives 4 words and a stride of 9.
        this.wordCount = ((width * height - 1) / 32) + 1;
        this.rowStride = (this.wordCount * 2) + 1;
        this.sizeIndex = 0;
        this.count = 0;
        this.lastIndex = -1;
    }

    public final void allocate() {
        int capacity = HintFinder.sizes[sizeIndex];
        this.capacity = capacity;
        this.limit = (capacity * 9) / 10;
        this.table = new int[this.capacity * this.rowStride];
    }
}
