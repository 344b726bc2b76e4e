/*
 * A Gson adapter that reads with a fixed delegate. When writing, it may switch to the adapter for
 * the value's runtime class, so fields of a subclass get serialized.
 */
package gson.adapter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.internal.bind.SerializationDelegatingTypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class RuntimeTypeAdapter<T> extends TypeAdapter<T> {
    private final Gson gson;
    private final TypeAdapter<T> delegate;
    private final Type type;

    RuntimeTypeAdapter(Gson gson, TypeAdapter<T> delegate, Type type) {
        this.gson = gson;
        this.delegate = delegate;
        this.type = type;
    }

    @Override
    public T read(final JsonReader in) throws IOException {
        return this.delegate.read(in);
    }

    @Override
    public void write(final JsonWriter out, final T value) throws IOException {
        TypeAdapter chosen = this.delegate;
        // For example, a field declared as Object that holds an Integer resolves to Integer.class
        // and uses Integer's adapter. A null value, or a declared type that is neither a Class nor
        // a TypeVariable, keeps the declared type and the delegate.
        Type runtimeType = resolveType(this.type, value);
        // The runtime adapter wins unless it is reflective while the declared one is not. So two
        // reflective adapters yield the runtime one, and a custom adapter found for the runtime
        // class is always used.
        if (runtimeType != this.type) {
            chosen = this.gson.getAdapter(TypeToken.get(runtimeType));
            // prefer the declared adapter unless it is itself reflective
            if (chosen instanceof ReflectiveTypeAdapterFactory.Adapter && !isReflective(this.delegate)) {
                chosen = this.delegate;
            }
        }

        chosen.write(out, value);
    }

    private static Type resolveType(final Type current, final Object value) {
        return value != null && (current instanceof Class || current instanceof TypeVariable) ? value.getClass() : current;
    }

    // follows the delegate chain until it ends or points back to itself
    private static boolean isReflective(TypeAdapter<?> adapter) {
        while(true) {
            TypeAdapter<?> next;
            if (adapter instanceof SerializationDelegatingTypeAdapter) {
                next = ((SerializationDelegatingTypeAdapter<?>)adapter).getSerializationDelegate();
                if (next != adapter) {
                    adapter = next;
                    continue;
                }
            }

            // Only the last adapter reached in the chain is tested, so a delegating wrapper around
            // a reflective adapter counts as reflective.
            return adapter instanceof ReflectiveTypeAdapterFactory.Adapter;
        }
    }
}
