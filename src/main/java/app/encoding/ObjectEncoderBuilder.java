/*
 * Collects per-class encoders in two maps, one for object encoders and one for value encoders. A
 * class sits in at most one map because each registration removes it from the other. The
 * constructor registers String, Boolean and Date as value types. Each call to a built encoder
 * hands both maps, the fallback and the null flag to a new JsonWriterEngine. Types without an
 * encoder reach the fallback, which throws an EncodingException naming the class.
 */
package app.encoding;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

/**
 * Builder for data encoders made of registered object and value encoders.
 */
public final class ObjectEncoderBuilder implements com.google.firebase.encoders.config.EncoderConfig {
    /**
     * The default fallback writes nothing and fails for every object it is given.
     */
    private static final ObjectEncoder unknownTypeEncoder = (o, ctx) -> {
        throwUnknownType(o, (ObjectEncoderContext) ctx);
    };

    private static final ValueEncoder stringEncoder =
            (o, ctx) -> encodeString((String) o, (ValueEncoderContext) ctx);

    private static final ValueEncoder booleanEncoder =
            (o, ctx) -> encodeBoolean((Boolean) o, (ValueEncoderContext) ctx);


    private static final DateEncoder dateEncoder = new DateEncoder();

    /**
     * These are raw maps keyed by Class. The built encoder reads these same map objects, so
     * registrations made after build still affect it.
     */
    private final Map objectEncoders = new HashMap();
    private final Map valueEncoders = new HashMap();
    /**
     * This is the only assignment in the class, so every built encoder uses the throwing fallback.
     */
    private ObjectEncoder fallbackEncoder = unknownTypeEncoder;
    /**
     * The built encoder reads this field on each call, so setIgnoreNullValues after build changes
     * its behavior.
     */
    private boolean ignoreNullValues = false;

    public ObjectEncoderBuilder() {
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    private static void throwUnknownType(Object o, ObjectEncoderContext ctx) {
        throw new EncodingException(
                "Couldn't find encoder for type "
                        + o.getClass().getCanonicalName());
    }

    private static void encodeString(String o, ValueEncoderContext ctx) throws IOException {
        ctx.add(o);
    }

    private static void encodeBoolean(Boolean o, ValueEncoderContext ctx) throws IOException {
        ctx.add(o);
    }

    /**
     * Creates a data encoder with the encoders registered so far on this
     * builder.
     * @return The encoder.
     */
    public DataEncoder build() {
        return new DataEncoder() {
            @Override
            public String encode(Object o) {
                StringWriter stringWriter = new StringWriter();
                try {
                    // Delegates to the Writer overload below with an in-memory writer, so both
                    // overloads share one encoding path.
                    encode(o, stringWriter);
                } catch (IOException ignored) {
                    // Writes to a StringWriter don't fail.
                }
                return stringWriter.toString();
            }

            @Override
            public void encode(Object o, Writer writer) throws IOException {
                // A fresh engine per call keeps no writer state between calls. finish runs only if
                // write returns normally.
                JsonWriterEngine jsonWriterEngine = new JsonWriterEngine(writer, objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
                jsonWriterEngine.write(o, false);
                jsonWriterEngine.finish();
            }
        };
    }

    /**
     * Lets the given configurator register its encoders on this builder.
     *
     * @param configurator The configurator to apply
     *
     * @return The current {@code ObjectEncoderBuilder}
     */
    public ObjectEncoderBuilder configure(com.google.firebase.encoders.config.Configurator configurator) {
        configurator.configure(this);
        return this;
    }

    public ObjectEncoderBuilder setIgnoreNullValues(boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
        return this;
    }

    @Override
    public ObjectEncoderBuilder registerEncoder(Class cls, ObjectEncoder objectEncoder) {
        // A later registration for the same class replaces the earlier one of either kind.
        objectEncoders.put(cls, objectEncoder);
        valueEncoders.remove(cls);
        return this;
    }

    public ObjectEncoderBuilder registerValueEncoder(Class cls, ValueEncoder valueEncoder) {
        valueEncoders.put(cls, valueEncoder);
        objectEncoders.remove(cls);
        return this;
    }

    @Override
    public ObjectEncoderBuilder registerEncoder(Class cls, ValueEncoder valueEncoder) {
        // Provides the interface's ValueEncoder overload by delegating, so the cross-map removal
        // also applies here.
        return registerValueEncoder(cls, valueEncoder);
    }

    private static final class DateEncoder implements ValueEncoder {
        /**
         * The 'Z' is a literal, and correct output depends on the UTC zone set below. For example,
         * the Date at epoch 0 becomes "1970-01-01T00:00:00.000Z".
         */
        private static final DateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Object o, Object valueEncoderContext) throws IOException {
            encodeDate((Date)o, (ValueEncoderContext)valueEncoderContext);
        }

        public void encodeDate(Date date, ValueEncoderContext ctx) throws IOException {
            // The date is written as a string value, not as a number.
            ctx.add(dateFormat.format(date));
        }
    }
}
