/*
 * Reads and writes primitive fields of an object at a raw offset through sun.misc.Unsafe. Doubles
 * and floats pass through their long and int bit patterns. Bytes and booleans are delegated to
 * UnsafeBytes, whose big- or little-endian helper is chosen from UnsafeBytes.bigEndian. In every
 * method, variant 1, variant 0 and the default branch run the same code, so any variant value
 * behaves the same.
 */
package unnamed;

import sun.misc.Unsafe;

public final class UnsafeMemoryAccessor extends UnsafeAccessorBase
{
   /**
    * Only selects a switch branch; no method gives it a distinct effect.
    */
   public final int variant;

   public UnsafeMemoryAccessor(final Unsafe b, final int which)
   {
      super(b, 5);
      variant = which;
   }

   /**
    * Getters and putBoolean take the offset before the target, while putByte, putDouble and
    * putFloat take the target first; mixing these up still compiles because the types differ only
    * in order.
    */
   public final double getDouble(final long fieldOffset, final Object target)
   {
      switch (this.variant)
      {
      case 1:
         // Reads 8 raw bytes as a long and reinterprets the bits; for example 0x3FF0000000000000
         // reads as 1.0.
         return Double.longBitsToDouble(unsafe.getLong(target, fieldOffset));
      case 0:
      default:
         return Double.longBitsToDouble(unsafe.getLong(target, fieldOffset));
      }
   }

   public final float getFloat(final long fieldOffset, final Object target)
   {
      switch (this.variant)
      {
      case 1:
         // Reads 4 raw bytes as an int and reinterprets the bits; for example 0x3F800000 reads as
         // 1.0f.
         return Float.intBitsToFloat(unsafe.getInt(target, fieldOffset));
      case 0:
      default:
         return Float.intBitsToFloat(unsafe.getInt(target, fieldOffset));
      }
   }

   /**
    * Stores true as byte 1 and false as byte 0 through the endian-specific byte writer.
    */
   public final void putBoolean(final long fieldOffset, final Object target, final boolean value)
   {
      switch (this.variant)
      {
      case 1:
         if (UnsafeBytes.bigEndian)
         {
            UnsafeBytes.putByteBigEndian(target, fieldOffset, (byte)(value ? 1 : 0) );
         }
         else
         {
            UnsafeBytes.putByteLittleEndian(target, fieldOffset, (byte)(value ? 1 : 0) );
         }
         break;
      default:
      case 0:
         if (UnsafeBytes.bigEndian)
         {
            UnsafeBytes.putByteBigEndian(target, fieldOffset, (byte)(value ? 1 : 0) );
         }
         else
         {
            UnsafeBytes.putByteLittleEndian(target, fieldOffset, (byte)(value ? 1 : 0) );
         }
      }
   }

   /**
    * The byte is passed unchanged to the UnsafeBytes writer matching the platform byte order.
    */
   public final void putByte(final Object target, final long fieldOffset, final byte value)
   {
      switch (this.variant)
      {
      case 1:
         if (UnsafeBytes.bigEndian)
         {
            UnsafeBytes.putByteBigEndian(target, fieldOffset, value);
         }
         else
         {
            UnsafeBytes.putByteLittleEndian(target, fieldOffset, value);
         }
         break;
      default:
      case 0:
         if (UnsafeBytes.bigEndian)
         {
            UnsafeBytes.putByteBigEndian(target, fieldOffset, value);
         }
         else
         {
            UnsafeBytes.putByteLittleEndian(target, fieldOffset, value);
         }
      }
   }

   public final void putDouble(final Object target, final long fieldOffset, final double value)
   {
      switch (this.variant)
      {
      case 1:
         // doubleToLongBits collapses every NaN to one canonical bit pattern, so NaN payloads are
         // not preserved.
         final long lngValue1 = Double.doubleToLongBits(value);
         unsafe.putLong(target, fieldOffset, lngValue1);
         break;
      case 0:
      default:
         final long lngValue0 = Double.doubleToLongBits(value);
         unsafe.putLong(target, fieldOffset, lngValue0);
      }
   }

   public final void putFloat(final Object target, final long fieldOffset, final float value)
   {
      switch (this.variant)
      {
      case 1:
         // floatToIntBits likewise writes every NaN as the single canonical float NaN pattern.
         unsafe.putInt(target, fieldOffset, Float.floatToIntBits(value) );
         break;
      case 0:
      default:
         unsafe.putInt(target, fieldOffset, Float.floatToIntBits(value) );
      }
   }

   /**
    * Which stored byte values count as true is decided by the UnsafeBytes readers, not here.
    */
   public final boolean getBoolean(final long fieldOffset, final Object target)
   {
      switch (this.variant)
      {
      case 1:
         if (UnsafeBytes.bigEndian)
         {
            return UnsafeBytes.getBooleanBigEndian(fieldOffset, target);
         }
         else
         {
            return UnsafeBytes.getBooleanLittleEndian(fieldOffset, target);
         }
      case 0:
      default:
         if (UnsafeBytes.bigEndian)
         {
            return UnsafeBytes.getBooleanBigEndian(fieldOffset, target);
         }
         else
         {
            return UnsafeBytes.getBooleanLittleEndian(fieldOffset, target);
         }
      }
   }
}
