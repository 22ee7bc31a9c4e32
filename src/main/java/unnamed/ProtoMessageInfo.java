/*
 * Keeps a schema, an info string and an object array, and decodes a flags integer from the leading
 * characters of the string. getSyntax maps two bits of those flags to 1, 3 or 2.
 */
package unnamed;

public final class ProtoMessageInfo {
   public final Schema schema;
   public final String info;
   public final Object[] objects;
   public final int flags;

   public ProtoMessageInfo(Schema schema, String info, Object[] objects) {
      this.schema = schema;
      this.info = info;
      this.objects = objects;
      // A first char below 0xD800 is the whole value. An empty string throws here.
      char current = info.charAt(0);
      if (current < '\ud800') {
         this.flags = current;
      } else {
         // chars at or above 0xD800 carry 13 bits each and continue into the next char
         int value = current & 8191;
         int shift = 13;

         int nextIndex;
         for (int index = 1; (current = info.charAt(index)) >= '\ud800'; index = nextIndex) {
            value |= (current & 8191) << shift;
            shift += 13;
            nextIndex = index + 1;
         }

         // The first char below 0xD800 ends the run and supplies the top bits. For example, chars
         // 0xE001 then 0x0002 give 1 | 2<<13 = 16385.
         this.flags = value | current << shift;
      }
   }

   public final int getSyntax() {
      int flags = this.flags;
      // Bit 1 wins and gives 1. Otherwise bit 4 gives 3, and neither bit gives 2.
      return (flags & 1) != 0 ? 1 : ((flags & 4) == 4 ? 3 : 2);
   }
}
