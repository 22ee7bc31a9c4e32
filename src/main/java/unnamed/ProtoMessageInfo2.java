/*
 * Wraps a default message, an info string and an object array, and decodes a flags integer from
 * the first characters of info once at construction; getSyntax reads two of its bits.
 */
package unnamed;

public final class ProtoMessageInfo2 {
	public final androidx.datastore.preferences.protobuf.a defaultInstance;
	public final int flags;
	public final String info;
	public final Object[] objects;

	public ProtoMessageInfo2(androidx.datastore.preferences.protobuf.e defaultInstance, String info, Object[] objects) {
		this.defaultInstance = defaultInstance;
		this.info = info;
		this.objects = objects;

		// Flags are packed 13 bits per char; chars at or above 0xD800 continue the value.
		char first = info.charAt(0);
		if (first < '\ud800') {
			this.flags = first;
		} else {
			int result = first & '\u1fff';
			int offset = 13;

			int index = 1;
			char next;
			while ((next = info.charAt(index++)) >= '\ud800') {
				result |= (next & '\u1fff') << offset;
				offset += 13;
			}

			// The first char below 0xD800 ends the value and supplies the top bits, e.g. 0xE000
			// then 0x0003 gives 0 | 3 << 13 = 24576.
			this.flags = result | (next << offset);
		}
	}

	public final int getSyntax() {
		// Bit 1 wins: flags 5 yields 1, flags 4 yields 3, flags 0 yields 2.
		if ((flags & 1) != 0) {
			return 1;
		} else {
			return (flags & 4) == 4 ? 3 : 2;
		}
	}
}
