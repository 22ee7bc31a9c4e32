/*
 * Protobuf-lite style message with five optional scalar fields and a repeated list of nested
 * ProtoRecord items. Presence of each scalar is tracked in bitField0, so a has-method can tell an
 * explicit default apart from an unset field. The items list starts as a shared immutable empty
 * list and is copied only on its first change. dynamicMethod is the entry point the runtime calls
 * for metadata, new instances, builders and the parser.
 */
package unnamed;

import java.util.ArrayList;

public final class ProtoRecord extends ProtoBase {
   private static final ProtoRecord DEFAULT_INSTANCE;
   private double weight;
   private float ratio;
   private String label = "";
   private String value = "";
   private long timeMillis;
   /**
    * Presence bits: 1 label, 2 value, 4 timeMillis, 8 ratio, 16 weight.
    */
   private int bitField0;
   private ProtobufList items;
   private static volatile MessageParser PARSER;

   public ProtoRecord() {
      this.items = ObjectArrayList2.EMPTY_LIST;
   }

   public final boolean hasLabel() {
      return (this.bitField0 & 1) != 0;
   }

   public final String getLabel() {
      return this.label;
   }

   public final boolean hasValue() {
      return (this.bitField0 & 2) != 0;
   }

   public final void setLabel(String label) {
      // Throws NullPointerException on null before any field or bit is changed.
      label.getClass();
      this.bitField0 |= 1;
      this.label = label;
   }

   public static ProtoRecordBuilder newBuilder() {
      return (ProtoRecordBuilder)DEFAULT_INSTANCE.createBuilder();
   }

   public final String getValue() {
      return this.value;
   }

   public final void setValue(String value) {
      value.getClass();
      this.bitField0 |= 2;
      this.value = value;
   }

   public final void clearValue() {
      // -3 is ~2, so only the value bit is cleared; the field goes back to the default instance's
      // value.
      this.bitField0 &= -3;
      this.value = DEFAULT_INSTANCE.value;
   }

   public final boolean hasTimeMillis() {
      return (this.bitField0 & 4) != 0;
   }

   public final long getTimeMillis() {
      return this.timeMillis;
   }

   public final void setTimeMillis(long timeMillis) {
      this.bitField0 |= 4;
      this.timeMillis = timeMillis;
   }

   public final void clearTimeMillis() {
      // -5 is ~4, so only the timeMillis bit is cleared.
      this.bitField0 &= -5;
      this.timeMillis = 0L;
   }

   public final boolean hasRatio() {
      return (this.bitField0 & 8) != 0;
   }

   public final float getRatio() {
      return this.ratio;
   }

   public final boolean hasWeight() {
      return (this.bitField0 & 16) != 0;
   }

   public final double getWeight() {
      return this.weight;
   }

   public final void setWeight(double weight) {
      this.bitField0 |= 16;
      this.weight = weight;
   }

   public final void clearWeight() {
      // -17 is ~16, so only the weight bit is cleared.
      this.bitField0 &= -17;
      this.weight = (double)0.0F;
   }

   public final ProtobufList getItemsList() {
      return this.items;
   }

   public final int getItemsCount() {
      return this.items.size();
   }

   public final void addItems(ProtoRecord item) {
      ProtobufList current = this.items;
      // Copy the shared immutable list before the first modification.
      if (!((MutableList)current).isMutable) {
         this.items = ProtoUtil.mutableCopy(current);
      }

      // When the list is already mutable it is appended to in place.
      this.items.add(item);
   }

   public final void addAllItems(ArrayList list) {
      ProtobufList current = this.items;
      // Copied on write just as in addItems, before the elements are appended.
      if (!((MutableList)current).isMutable) {
         this.items = ProtoUtil.mutableCopy(current);
      }

      ConfigBase.addAll(list, this.items);
   }

   public final void clearItems() {
      // Goes back to the shared empty list rather than emptying a list that may be shared.
      this.items = ObjectArrayList2.EMPTY_LIST;
   }

   @Override
   public final Object dynamicMethod(int method) {
      // The runtime's method code minus one picks the case; codes 2 and anything outside 1 to 7
      // throw NullPointerException.
      switch(method - 1) {
         case 0:
            return (byte)1;
         case 1:
         default:
            throw null;
         case 2:
            return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", "", "", ProtoRecord.class});
         case 3:
            return new ProtoRecord();
         case 4:
            return new ProtoRecordBuilder(DEFAULT_INSTANCE);
         case 5:
            return DEFAULT_INSTANCE;
         case 6:
            MessageParser parser = PARSER;
            // Double-checked creation: PARSER is volatile, and the second read under the class
            // lock keeps two threads from both installing a parser.
            if (parser == null) {
               synchronized(ProtoRecord.class) {
                  parser = PARSER;
                  if (parser == null) {
                     parser = new LazyParser(DEFAULT_INSTANCE);
                     PARSER = parser;
                  }
               }
            }

            return parser;
      }
   }

   static {
      ProtoRecord instance = new ProtoRecord();
      DEFAULT_INSTANCE = instance;
      // Registers the default instance when the class loads, before any builder or parser can be
      // asked for.
      ProtoBase.registerDefaultInstance(ProtoRecord.class, instance);
   }
}
