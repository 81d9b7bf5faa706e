/*
 * Walks one value tree onto a Gson JsonWriter. write picks a value encoder, then an object
 * encoder, then a raw number, then the fallback. Encoders call back into the add methods, which
 * write a name and recurse through write for objects. Field adds go through the
 * ObjectEncoderContext methods, and bare values through the ValueEncoderContext methods. Each
 * instance wraps its writer for one encoding, and finish must run last.
 */
package app.encoding;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Base64;
import java.util.Map;

/**
 * Writes one value as JSON for the encoder that ObjectEncoderBuilder builds: a class with an object
 * encoder becomes a JSON object of the fields it adds, a class with a value encoder a single value,
 * a number its value, and anything else goes to the fallback object encoder.
 */
final class JsonWriterEngine implements ObjectEncoderContext, ValueEncoderContext {
    private final JsonWriter jsonWriter;
    private final Map objectEncoders;
    private final Map valueEncoders;
    private final ObjectEncoder fallbackEncoder;
    /**
     * Only affects add(String, Object) and the descriptor form that forwards to it. Primitive adds
     * always write their field.
     */
    private final boolean ignoreNullValues;

    JsonWriterEngine(Writer writer, Map objectEncoders, Map valueEncoders, ObjectEncoder fallbackEncoder, boolean ignoreNullValues) {
        this.jsonWriter = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    /**
     * Writes o. With inline, an object's fields go into the object being written, without braces
     * of their own.
     */
    JsonWriterEngine write(Object o, boolean inline) throws IOException {
        // A null becomes a JSON null literal, even when inline is set.
        if (o == null) {
            jsonWriter.nullValue();
            return this;
        }
        // The lookup uses the exact runtime class. A subclass without its own entry skips its
        // parent's encoder and falls through to the Number check or the fallback.
        ValueEncoder valueEncoder = (ValueEncoder) valueEncoders.get(o.getClass());
        if (valueEncoder != null) {
            valueEncoder.encode(o, this);
            return this;
        }
        ObjectEncoder objectEncoder = (ObjectEncoder) objectEncoders.get(o.getClass());
        // Numbers are written raw only when no object encoder claims their class. A value encoder
        // for the class has already won above.
        if (objectEncoder == null && o instanceof Number) {
            jsonWriter.value((Number) o);
            return this;
        }
        // With inline, the caller already has an object open, so the encoder's fields join that
        // object.
        if (!inline) {
            jsonWriter.beginObject();
        }
        (objectEncoder != null ? objectEncoder : fallbackEncoder).encode(o, this);
        if (!inline) {
            jsonWriter.endObject();
        }
        return this;
    }

    void finish() throws IOException {
        // Flushes the JsonWriter and the writer under it. Call this after the last write, or
        // buffered output may never reach the writer.
        jsonWriter.flush();
    }

    @Override
    public JsonWriterEngine add(String name, Object obj) throws IOException {
        // When null values are ignored, neither the name nor the value is written, so the field is
        // absent from the object rather than null.
        if (obj == null && ignoreNullValues) {
            return this;
        }
        jsonWriter.name(name);
        return write(obj, false);
    }

    @Override
    public JsonWriterEngine add(String name, double value) throws IOException {
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public JsonWriterEngine add(String name, int value) throws IOException {
        // Ints widen to long so that both share one write path.
        return add(name, (long) value);
    }

    @Override
    public JsonWriterEngine add(String name, long value) throws IOException {
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public JsonWriterEngine add(String name, boolean value) throws IOException {
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public JsonWriterEngine add(FieldDescriptor field, Object obj) throws IOException {
        return add(field.getName(), obj);
    }

    @Override
    public JsonWriterEngine add(FieldDescriptor field, float value) throws IOException {
        // Floats widen to double before writing, so the JSON shows the float's exact binary value:
        // 0.1f is written as 0.10000000149011612.
        return add(field.getName(), (double) value);
    }

    @Override
    public JsonWriterEngine add(FieldDescriptor field, double value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public JsonWriterEngine add(FieldDescriptor field, int value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public JsonWriterEngine add(FieldDescriptor field, long value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public JsonWriterEngine add(FieldDescriptor field, boolean value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public JsonWriterEngine inline(Object obj) throws IOException {
        return write(obj, true);
    }

    @Override
    public ObjectEncoderContext nested(String name) {
        // Always throws, so any encoder that opens a nested context fails with this engine.
        throw new EncodingException("Nested contexts are not written by this encoder: " + name);
    }

    @Override
    public ObjectEncoderContext nested(FieldDescriptor field) {
        return nested(field.getName());
    }

    /**
     * The bare-value adds serve ValueEncoders, which write a single value in place of an object.
     */
    @Override
    public JsonWriterEngine add(String value) throws IOException {
        jsonWriter.value(value);
        return this;
    }

    @Override
    public JsonWriterEngine add(float value) throws IOException {
        return add((double) value);
    }

    @Override
    public JsonWriterEngine add(double value) throws IOException {
        jsonWriter.value(value);
        return this;
    }

    @Override
    public JsonWriterEngine add(int value) throws IOException {
        return add((long) value);
    }

    @Override
    public JsonWriterEngine add(long value) throws IOException {
        jsonWriter.value(value);
        return this;
    }

    @Override
    public JsonWriterEngine add(boolean value) throws IOException {
        jsonWriter.value(value);
        return this;
    }

    @Override
    public JsonWriterEngine add(byte[] bytes) throws IOException {
        // Byte arrays become standard padded Base64 text. For example, bytes 1, 2, 3 give "AQID".
        return add(Base64.getEncoder().encodeToString(bytes));
    }
}
