/*
 * Builds JSON type adapters for container types. Kind 0 handles Collection subtypes, and any other
 * kind handles Map subtypes. For any other raw type the factory returns null. Element, key and
 * value adapters are fetched from the gson argument and wrapped in TypeAdapterRuntime with their
 * declared type. The container instance comes from the constructor that constructorConstructor
 * returns for the same type token.
 */
package unnamed;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

public final class CollectionMapAdapterFactory implements fz1 {

    public final int kind;
    public final ColorPreset constructorConstructor;

    public CollectionMapAdapterFactory(ColorPreset constructor, int kind) {
        this.kind = kind;
        this.constructorConstructor = constructor;
    }

    @Override
    public JsonTypeAdapter create(di0 gson, l02 typeToken) {
        // Any nonzero kind takes the map branch. Only 0 reaches the collection code below.
        if (kind != 0) {
            var type = typeToken.type;
            var rawType = typeToken.rawType;
            if (Map.class.isAssignableFrom(rawType)) {
                Type[] keyAndValueTypes;
                // Properties holds strings only, so its key and value types are fixed as String
                // instead of being resolved.
                var isProperties = Properties.class.isAssignableFrom(rawType);
                if (isProperties) {
                    keyAndValueTypes = new Type[]{String.class, String.class};
                } else {
                    // Resolves the Map supertype of the requested type. For a class extending
                    // HashMap<String,Integer> this gives String keys and Integer values. A raw map
                    // falls back to Object for both.
                    var mapType = CursorUtils.supertypeOf(type, rawType, Map.class);
                    if (mapType instanceof ParameterizedType) {
                        keyAndValueTypes = ((ParameterizedType) mapType).getActualTypeArguments();
                    } else {
                        keyAndValueTypes = new Type[]{Object.class, Object.class};
                    }
                }

                Type keyType = keyAndValueTypes[0];
                Type valueType = keyAndValueTypes[1];
                // A key of primitive or boxed Boolean uses NullAdapter.booleanKeyAdapter. Every
                // other key type is looked up through gson.
                JsonTypeAdapter keyAdapter = java.lang.Boolean.TYPE != keyType && Boolean.class != keyType ? gson.adapterFor(new l02<>(keyType)) : NullAdapter.booleanKeyAdapter;
                TypeAdapterRuntime mappedTypeKey = new TypeAdapterRuntime(gson, keyAdapter, keyType);
                JsonTypeAdapter valueAdapter = gson.adapterFor(new l02<>(valueType));
                TypeAdapterRuntime mappedTypeValue = new TypeAdapterRuntime(gson, valueAdapter, valueType);
                var constructor = constructorConstructor.constructorFor(typeToken, false);
                // The result bundles the factory itself, both wrapped adapters and the container
                // constructor.
                return new TypeAdapterRuntime(this, mappedTypeKey, mappedTypeValue, constructor);
            }

            return null;
        }

        var type = typeToken.type;
        var rawType = typeToken.rawType;
        if (Collection.class.isAssignableFrom(rawType)) {
            // For List<String> the element type resolves to String. A raw Collection, or one whose
            // supertype is not parameterized, gets Object elements.
            var collectionType = CursorUtils.supertypeOf(type, rawType, Collection.class);
            Type elType = collectionType instanceof ParameterizedType
                    ? (((ParameterizedType) collectionType).getActualTypeArguments()[0])
                    : Object.class;
            JsonTypeAdapter valueTypeAdaptor = gson.adapterFor(new l02<>(elType));
            TypeAdapterRuntime elAdaptor = new TypeAdapterRuntime(gson, valueTypeAdaptor, elType);
            var constructor = constructorConstructor.constructorFor(typeToken, false);
            return new CollectionAdapter(elAdaptor, constructor);
        }

        return null;
    }
}
