/*
 * Gson-style adapter that converts UUIDs to and from JSON strings, with JSON null mapped to Java
 * null in both directions.
 */
package unnamed;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.UUID;

public class UuidTypeAdapter extends JsonTypeAdapter {
    @Override
    public final Object read(JsonTokenReader jsonReader) {
        // token 9 marks a JSON null
        if (jsonReader.peekToken() == 9) {
            jsonReader.skipNull();
            return null;
        }
        String str = "Failed parsing '";
        String str2 = jsonReader.readString();
        try {
            return UUID.fromString(str2);
        } catch (IllegalArgumentException e) {
            // Malformed text becomes a JsonSyntaxException that names the text and the reader's
            // path and keeps the parse error as its cause.
            throw new JsonSyntaxException(StringUtil.newBuilder(str, str2, "' as UUID; at path ").append(jsonReader.path()).toString(), e);
        }
    }

    @Override
    public final void write(JsonTokenWriter jsonWriter, Object obj) throws IOException {
        UUID uuid = (UUID) obj;
        jsonWriter.writeString(uuid == null ? null : uuid.toString());
    }
}
