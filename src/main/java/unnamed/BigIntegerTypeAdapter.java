/*
 * Converts between JSON and BigInteger. read turns a JSON null into null and otherwise reads the
 * token as text, checks it with NumberValidator and then parses it, while write passes the cast
 * value straight to the writer.
 */
package unnamed;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.math.BigInteger;

public class BigIntegerTypeAdapter extends JsonTypeAdapter {
    @Override
    public final Object read(JsonReader reader) {
        // 9 is the token code for a JSON null
        if (reader.peek() == 9) {
            reader.nextNull();
            return null;
        } else {
            String value = reader.nextString();

            try {
                NumberValidator.check(value);
                return new BigInteger(value);
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException("Failed parsing '" + value + "' as BigInteger; at path " + reader.getPath(), e);
            }
        }
    }

    @Override
    public final void write(JsonWriter writer, Object value) throws IOException {
        writer.value((BigInteger) value);
    }
}
