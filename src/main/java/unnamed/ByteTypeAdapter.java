/*
 * Type adapter that reads a JSON integer as a byte and writes any Number through its byteValue;
 * nulls pass through in both directions.
 */
package unnamed;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

public class ByteTypeAdapter extends JsonTypeAdapter {
    @Override
    public final Object read(JsonReader jsonReader) {
        // A peek result of 9 is consumed with nextNull and read as null.
        if (jsonReader.peek() == 9) {
            jsonReader.nextNull();
            return null;
        }
        int nextInt;
        try {
            nextInt = jsonReader.nextInt();
        } catch (NumberFormatException e) {
            // Non-numeric input surfaces as a JsonSyntaxException.
            throw new JsonSyntaxException(e);
        }
        // Accepts -128 to 255, so 200 is cast to the byte -56; anything else fails with a message
        // that includes the reader's path.
        if (nextInt <= 255 && nextInt >= -128) {
            return (byte) nextInt;
        }
        StringBuilder message = StringUtil.buildMessage(nextInt, "Lossy conversion from ", " to byte; at path ");
        message.append(jsonReader.l());
        throw new JsonSyntaxException(message.toString());
    }

    @Override
    public final void write(JsonWriter jsonWriter, Object number) throws IOException {
        Number value = (Number) number;
        if (value == null) {
            jsonWriter.nullValue();
        } else {
            jsonWriter.value(value.byteValue());
        }
    }
}
