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

import p4.a_2;
import p4.c_2;
import p4.d_2;
import p4.e_2;
import p4.f_2;

/**
 * Builder for data encoders made of registered object and value encoders.
 */
public final class ObjectEncoderBuilder implements q4.b_2 {
    /**
     * Fallback for any type with neither an object nor a value encoder: it always throws, naming
     * the type's canonical name in the message.
     */
    private static final c_2 unknownTypeEncoder = (o, ctx) -> {
        throwUnknownType(o, (d_2) ctx);
    };

    private static final e_2 stringEncoder =
            (o, ctx) -> encodeString((String) o, (f_2) ctx);

    private static final e_2 booleanEncoder =
            (o, ctx) -> encodeBoolean((Boolean) o, (f_2) ctx);


    private static final DateEncoder dateEncoder = new DateEncoder();

    /**
     * A class sits in at most one of these two maps, because each register call removes it from
     * the other map, so the latest registration for a class wins.
     */
    private final Map objectEncoders = new HashMap();
    private final Map valueEncoders = new HashMap();
    private c_2 fallbackEncoder = unknownTypeEncoder;
    private boolean ignoreNullValues = false;

    /**
     * String, Boolean and Date start with value encoders; registering an object encoder for one of
     * them later replaces the built-in one.
     */
    public ObjectEncoderBuilder() {
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    private static void throwUnknownType(Object o, d_2 ctx) {
        throw new EncodingException(
                "Couldn't find encoder for type "
                        + o.getClass().getCanonicalName());
    }

    private static void encodeString(String o, f_2 ctx) throws IOException {
        ctx.d(o);
    }

    private static void encodeBoolean(Boolean o, f_2 ctx) throws IOException {
        ctx.e(o);
    }

    /**
     * Creates a data encoder with the encoders registered so far on this
     * builder.
     * @return The encoder.
     */
    public a_2 build() {
        // The returned encoder reads this builder's maps and fields on every call, so
        // registrations and setIgnoreNullValues made after build() still apply to it.
        return new a_2() {
            @Override
            public String a(Object o) {
                StringWriter stringWriter = new StringWriter();
                try {
                    b(o, stringWriter);
                } catch (IOException ignored) {
                    // Writes to a StringWriter don't fail.
                }
                return stringWriter.toString();
            }

            @Override
            public void b(Object o, Writer writer) throws IOException {
                // A new engine for each call, so no writer state carries over from one encode to
                // the next.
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
    public ObjectEncoderBuilder configure(q4.a_2 configurator) {
        configurator.a(this);
        return this;
    }

    public ObjectEncoderBuilder setIgnoreNullValues(boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
        return this;
    }

    @Override
    public ObjectEncoderBuilder a(Class cls, c_2 objectEncoder) {
        objectEncoders.put(cls, objectEncoder);
        valueEncoders.remove(cls);
        return this;
    }

    public ObjectEncoderBuilder registerValueEncoder(Class cls, e_2 valueEncoder) {
        valueEncoders.put(cls, valueEncoder);
        objectEncoders.remove(cls);
        return this;
    }

    private static final class DateEncoder implements e_2 {
        /**
         * A Date 1500 ms after the epoch formats as "1970-01-01T00:00:01.500Z".
         */
        private static final DateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            // The 'Z' in the pattern is a literal, so the formatter has to run in UTC for that
            // suffix to hold; in the default zone it would write local time under a Z.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void a(Object o, Object valueEncoderContext) throws IOException {
            encodeDate((Date)o, (f_2)valueEncoderContext);
        }

        public void encodeDate(Date date, f_2 ctx) throws IOException {
            ctx.d(dateFormat.format(date));
        }
    }
}
