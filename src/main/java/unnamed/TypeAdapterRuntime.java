/*
 * JSON type adapter whose mode is fixed by the constructor used. Kind 0 reads and writes maps:
 * keys and values go through the inner delegates of a key wrapper and a value wrapper, a new map
 * comes from the EventEncoder, and writing emits one name per entry. Kind 1 reads through its
 * delegate and, on write, may switch to an adapter for the value's runtime class looked up through
 * the context.
 */
package unnamed;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class TypeAdapterRuntime extends JsonTypeAdapter {
    // 0: map adapter built from key and value adapters, 1: runtime-type wrapper
    public final int kind;
    public final Object context;
    public final JsonTypeAdapter delegate;
    public final Object source;

    public TypeAdapterRuntime(final di0 context, final JsonTypeAdapter delegate, final Type source) {
        this.kind = 1;
        this.context = context;
        this.delegate = delegate;
        this.source = source;
    }

    /**
     * Kind 0 constructor: context and delegate are the key and value wrappers, and source creates
     * the empty maps.
     */
    public TypeAdapterRuntime(final CollectionMapAdapterFactory collectionMapAdapterFactory, final TypeAdapterRuntime context, final TypeAdapterRuntime delegate, final EventEncoder source) {
        this.kind = 0;
        this.context = context;
        this.delegate = delegate;
        this.source = source;
    }

    @Override
    public final Object read(final ru jsonReader) throws MalformedJsonException, MalformedURLException, UnknownHostException {
        switch (this.kind) {
            default:
                return this.delegate.read(jsonReader);
            case 0:{
                // Token 9 is consumed with I() and gives a null map, token 1 takes the
                // grouped-entry path, and any other token takes the name-value path.
                final int token = jsonReader.M();
                Map map;
                if (token == 9) {
                    jsonReader.I();
                    map = null;
                }
                else {
                    map = (Map) ((EventEncoder) this.source).create();
                    if (token == 1) {
                        // The outer a() opens the list; each pass opens an inner group with a(),
                        // reads a key and then a value, and closes it with f().
                        jsonReader.a();
                        while (jsonReader.m()) {
                            jsonReader.a();
                            final Object read = ((TypeAdapterRuntime) this.context).delegate.read(jsonReader);
                            // put returning a previous value means a repeated key, so reading
                            // aborts; e.g. two entries with key "a" fail on the second one.
                            if (map.put(read, ((TypeAdapterRuntime) this.delegate).delegate.read(jsonReader)) != null) {
                                throw new JsonSyntaxException("duplicate key: " + read);
                            }
                            jsonReader.f();
                        }
                        jsonReader.f();
                        return map;
                    }
                    jsonReader.c();
                    while (jsonReader.m()) {
                        GamesLogger.INSTANCE.getClass();
                        // Lets the next property name be read as a plain value
                        if (jsonReader instanceof uu0) {
                            final uu0 treeReader = (uu0) jsonReader;
                            treeReader.W(5);
                            final Map.Entry entry = (Map.Entry) ((Iterator) treeReader.a0()).next();
                            treeReader.c0(entry.getValue());
                            treeReader.c0(new qu0((String) entry.getKey()));
                        }
                        else {
                            // A peeked state of 0 is filled by e(); states 13, 12 and 14 are
                            // remapped to 9, 8 and 10, and any other state throws a name-expected
                            // error.
                            int peeked;
                            if ((peeked = jsonReader.g) == 0) {
                                peeked = jsonReader.e();
                            }
                            if (peeked == 13) {
                                jsonReader.g = 9;
                            }
                            else if (peeked == 12) {
                                jsonReader.g = 8;
                            }
                            else {
                                if (peeked != 14) {
                                    throw jsonReader.V("a name");
                                }
                                jsonReader.g = 10;
                            }
                        }
                        final Object read2 = ((TypeAdapterRuntime) this.context).delegate.read(jsonReader);
                        if (map.put(read2, ((TypeAdapterRuntime) this.delegate).delegate.read(jsonReader)) != null) {
                            throw new JsonSyntaxException("duplicate key: " + read2);
                        }
                    }
                    jsonReader.h();
                }
                return map;
            }
        }
    }

    @Override
    public final void write(final yu jsonWriter, final Object o) throws IOException {
        switch (this.kind) {
            default:
                Type type = (Type) this.source;
                Type runtimeType;
                // The runtime class is used only for a non-null value whose declared type is a
                // Class or TypeVariable; e.g. a field declared as Object holding an Integer gets
                // the Integer adapter.
                if (o != null && (type instanceof Class || type instanceof TypeVariable)) {
                    runtimeType = o.getClass();
                }
                else {
                    runtimeType = type;
                }
                JsonTypeAdapter chosenAdapter = this.delegate;
                if (runtimeType != type) {
                    final JsonTypeAdapter runtimeAdapter = ((di0) this.context).d(new l02<>(runtimeType));
                    // A reflective runtime adapter replaces the declared one only when the
                    // declared adapter, unwrapped through its delegate chain, is reflective too;
                    // any non-reflective runtime adapter is always used.
                    if (runtimeAdapter instanceof ReflectiveObjectAdapter) {
                        JsonTypeAdapter current;
                        JsonTypeAdapter next;
                        // Unwraps delegating adapters until one is not delegating or returns
                        // itself, so a self-delegating adapter ends the loop.
                        for (current = this.delegate; current instanceof DelegatingJsonTypeAdapter && (next = ((DelegatingJsonTypeAdapter) current).getDelegate()) != current; current = next) {}
                        if (current instanceof ReflectiveObjectAdapter) {
                            chosenAdapter = runtimeAdapter;
                        }
                    }
                    else {
                        chosenAdapter = runtimeAdapter;
                    }
                }
                chosenAdapter.write(jsonWriter, o);
                break;
            case 0:
                final Map map = (Map) o;
                // Keys are written as names through String.valueOf, so a null key becomes "null",
                // and distinct keys with equal strings give repeated names.
                final TypeAdapterRuntime typeAdapterRuntime = (TypeAdapterRuntime) this.delegate;
                if (map == null) {
                    jsonWriter.k();
                    break;
                }
                jsonWriter.d();
                for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    jsonWriter.i(String.valueOf(entry.getKey()));
                    typeAdapterRuntime.write(jsonWriter, entry.getValue());
                }
                jsonWriter.h();
                break;
        }
    }
}
