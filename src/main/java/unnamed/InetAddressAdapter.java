/*
 * Converts InetAddress values to and from JSON strings holding the host address, and maps null to
 * JSON null in both directions.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressAdapter extends JsonTypeAdapter {
   @Override
   public final Object read(JsonReader in) throws UnknownHostException {
      // When peekToken reports 9, the value is consumed with nextNull and null is returned.
      if (in.peekToken() == 9) {
         in.nextNull();
         return null;
      }
      // getByName parses a literal address directly but may do a name lookup for a host name, and
      // throws UnknownHostException if that fails.
      return InetAddress.getByName(in.nextString());
   }

   @Override
   public final void write(JsonWriter out, Object value) throws IOException {
      InetAddress address = (InetAddress) value;
      out.writeString(address == null ? null : address.getHostAddress());
   }
}
