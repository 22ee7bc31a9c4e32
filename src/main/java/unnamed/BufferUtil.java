/*
 * Helpers over a segmented byte buffer: a table of lowercase hex digit bytes, a line reader that
 * drops a '\n' or '\r\n' terminator, and select, which matches the buffer's leading bytes against
 * a trie packed in an int array. select walks the segments from buffer.a through each f link until
 * it comes round to the head again.
 */
package unnamed;

public abstract class BufferUtil {
    /**
     * Index 0 to 15 gives that hex digit's byte, encoded with jl.a.
     */
    public static final byte[] HEX_DIGITS = "0123456789abcdef".getBytes(jl.a);

    /**
     * Example: newline 5 with byte 13 at offset 4 calls h(4) and skips 2; otherwise it calls h(5)
     * and skips 1. Requiring newline > 0 keeps d off offset -1 for an empty line.
     */
    public static final String readUtf8Line(di buffer, long newline) {
        // a preceding '\r' (13) is dropped together with the '\n'
        if (newline > 0 && buffer.d(newline - 1) == 13) {
            String s = buffer.h(newline - 1, jl.a);
            buffer.skip(2L);
            return s;
        }
        String s2 = buffer.h(newline, jl.a);
        buffer.skip(1L);
        return s2;
    }

    /**
     * Each trie node is a count and a prefix option index (or -1). A negative count is followed by
     * -count bytes and one next step; a positive count by count bytes and count next steps. A next
     * step >= 0 is the result, and a negative one is minus the next node's position. An empty
     * buffer gives -1, or -2 if selectTruncated. A mismatch gives the last prefix index seen.
     */
    public static final int select(di buffer, va1 options, boolean selectTruncated) {
        go1 head = buffer.a;
        if (head == null) {
            if (selectTruncated) {
                return -2;
            }
            return -1;
        }
        byte[] data = head.a;
        int pos = head.b;
        int limit = head.c;
        int[] trie = options.b;
        go1 segment = head;
        int prefixIndex = -1;
        int triePos = 0;
        navigate:
        while (true) {
            int scanOrSelect = trie[triePos];
            int possiblePrefixIndex = trie[triePos + 1];
            triePos += 2;
            if (possiblePrefixIndex != -1) {
                prefixIndex = possiblePrefixIndex;
            }
            if (segment == null) {
                break;
            }
            int nextPos;
            int nextStep;
            if (scanOrSelect < 0) {
                // scan node: a run of bytes that must all match
                int scanLimit = triePos - scanOrSelect;
                // Example: a count of -3 compares trie[triePos] through trie[triePos + 2] with
                // three bytes, then reads the next step at trie[scanLimit].
                while (true) {
                    nextPos = pos + 1;
                    int value = data[pos] & 0xff;
                    int nextTriePos = triePos + 1;
                    if (value != trie[triePos]) {
                        return prefixIndex;
                    }
                    boolean scanComplete = nextTriePos == scanLimit;
                    if (nextPos == limit) {
                        segment = segment.f;
                        nextPos = segment.b;
                        data = segment.a;
                        limit = segment.c;
                        // Coming back to head means no bytes remain. In the middle of a scan this
                        // stops as truncated. At the scan's end segment becomes null instead, so
                        // the next node's prefix index is still taken before the loop stops.
                        if (segment == head) {
                            if (!scanComplete) {
                                break navigate;
                            }
                            segment = null;
                        }
                    }
                    if (scanComplete) {
                        nextStep = trie[nextTriePos];
                        break;
                    }
                    pos = nextPos;
                    triePos = nextTriePos;
                }
            } else {
                // select node: pick the branch that matches the next byte
                nextPos = pos + 1;
                int value = data[pos] & 0xff;
                // Example: trie {2, -1, 97, 98, 0, 1} with byte 98 skips 97, matches at position 3
                // and reads trie[3 + 2] = 1, so select returns 1.
                int selectLimit = triePos + scanOrSelect;
                while (true) {
                    if (triePos == selectLimit) {
                        return prefixIndex;
                    }
                    if (value == trie[triePos]) {
                        nextStep = trie[triePos + scanOrSelect];
                        if (nextPos == limit) {
                            segment = segment.f;
                            nextPos = segment.b;
                            data = segment.a;
                            limit = segment.c;
                            if (segment == head) {
                                segment = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }
            if (nextStep >= 0) {
                return nextStep;
            }
            triePos = -nextStep;
            pos = nextPos;
        }
        // Data ran out before a result was reached. This gives -2 if selectTruncated, else the
        // last prefix index seen (-1 if none).
        if (selectTruncated) {
            return -2;
        }
        return prefixIndex;
    }
}
