/*
 * JSON adapter that binds object fields by name. read creates an instance with createInstance,
 * fills it member by member through readField using the binder's name lookup, and passes it to
 * finalizeInstance; write emits each bound field in the binder's order. Subclasses decide how
 * instances are made, filled and finished.
 */
package unnamed;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

public abstract class ReflectiveObjectAdapter extends JsonTypeAdapter {
    public final FieldsData binder;

    public ReflectiveObjectAdapter(FieldsData fieldsData) {
        this.binder = fieldsData;
    }

    @Override
    public final Object read(JsonReader jsonReader) throws MalformedJsonException, MalformedURLException, UnknownHostException {
        // 9 is the null token
        if (jsonReader.peekToken() == 9) {
            jsonReader.nextNull();
            return null;
        }
        // The instance is created before any member is read, and the same object is filled and
        // then finalized.
        Object objCreateInstance = createInstance();
        Map map = this.binder.fieldsByName;
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                // Names with no bound field have their value skipped, so extra JSON members are
                // ignored rather than failing.
                BoundField boundField = (BoundField) map.get(jsonReader.nextName());
                if (boundField != null) {
                    readField(objCreateInstance, jsonReader, boundField);
                } else {
                    jsonReader.skipValue();
                }
            }
        } catch (IllegalAccessException e) {
            // If reportUnexpectedAccess returns, read yields null instead of a partly filled
            // object.
            ReflectionAccessor accessor = ReflectionSupport.accessor;
            Logger3.reportUnexpectedAccess("Unexpected IllegalAccessException occurred (Gson 2.13.2). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e);
            return null;
        } catch (IllegalStateException e2) {
            // Reader state errors surface as JsonSyntaxException.
            throw new JsonSyntaxException(e2);
        }
        jsonReader.endObject();
        return finalizeInstance(objCreateInstance);
    }

    @Override
    public final void write(JsonWriter jsonWriter, Object obj) throws IOException {
        // A null object is written as JSON null, not as an empty object.
        if (obj == null) {
            jsonWriter.nullValue();
            return;
        }
        jsonWriter.beginObject();
        try {
            // Output follows fieldsInOrder, not the order of the name map used by read.
            for (BoundField boundField : (List<BoundField>) this.binder.fieldsInOrder) {
                boundField.writeField(jsonWriter, obj);
            }
        } catch (IllegalAccessException e) {
            ReflectionAccessor accessor = ReflectionSupport.accessor;
            Logger3.reportUnexpectedAccess("Unexpected IllegalAccessException occurred (Gson 2.13.2). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e);
            return;
        }
        jsonWriter.endObject();
    }

    /**
     * Supplies the empty target that read fills; finalizeInstance then turns the filled target
     * into the value read returns.
     */
    public abstract Object createInstance();

    public abstract Object finalizeInstance(Object obj);

    /**
     * Must consume the member's whole value, because read moves straight on to the next name
     * afterwards.
     */
    public abstract void readField(Object obj, JsonReader jsonReader, BoundField boundField) throws MalformedURLException, UnknownHostException, IllegalAccessException, MalformedJsonException;
}
