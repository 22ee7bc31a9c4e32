/*
 * Gives qn3 a copy of the first 25 payload bytes while I() returns the full array.
 */
package unnamed;

import java.util.Arrays;

public final class TruncatedPayload extends qn3 {
  public final byte[] payload;

  public TruncatedPayload(byte[] payload) {
    // copyOfRange pads with zero bytes when the payload is shorter than 25.
    super(Arrays.copyOfRange(payload, 0, 25));
    this.payload = payload;
  }

  @Override
  public final byte[] I() {
    // Returns the stored array itself, not a copy.
    return payload;
  }
}
