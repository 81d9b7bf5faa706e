/*
 * Tests the JSON DataEncoder that ObjectEncoderBuilder builds. It covers nested registered
 * objects, escaped strings, booleans, dates as UTC ISO-8601 text with milliseconds, the error for
 * an unregistered type, leaving out null fields, and an object encoder registered for String
 * taking the place of plain string output.
 */
package app.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;

import java.util.Date;

import org.junit.Test;

public class ObjectEncoderBuilderTest {
    static final class Item {
        final String name;
        final Boolean done;
        final Date due;
        final Item child;

        Item(String name, Boolean done, Date due, Item child) {
            this.name = name;
            this.done = done;
            this.due = due;
            this.child = child;
        }
    }

    /**
     * Adds a constant count to every Item so that an int appears among its own fields; the
     * expected JSON shows the fields in this order of adds.
     */
    private static final ObjectEncoder<Item> ITEM = (item, ctx) -> ctx
            .add("name", item.name).add("done", item.done).add("due", item.due)
            .add("count", 3).add("child", item.child);

    @Test
    public void encodesObjectsStringsBooleansAndDates() {
        DataEncoder encoder = new ObjectEncoderBuilder().registerEncoder(Item.class, ITEM).build();
        Item item = new Item("say \"hi\"", true, new Date(1500),
                new Item("inner", false, new Date(0), null));

        // new Date(1500) is 1.5 s after the epoch, so it becomes 00:00:01.500Z. The quotes inside
        // the name are escaped with backslashes, and the inner item's null child is written as
        // null.
        assertEquals("{\"name\":\"say \\\"hi\\\"\",\"done\":true,\"due\":\"1970-01-01T00:00:01.500Z\",\"count\":3,"
                + "\"child\":{\"name\":\"inner\",\"done\":false,\"due\":\"1970-01-01T00:00:00.000Z\",\"count\":3,\"child\":null}}",
                encoder.encode(item));
        assertEquals("\"plain\"", encoder.encode("plain"));
        assertEquals("false", encoder.encode(false));
    }

    @Test
    public void unknownTypeFailsWithItsName() {
        DataEncoder encoder = new ObjectEncoderBuilder().build();

        EncodingException e = assertThrows(EncodingException.class, () -> encoder.encode(new StringBuilder("x")));
        assertTrue(e.getMessage(), e.getMessage().endsWith("java.lang.StringBuilder"));
    }

    @Test
    public void ignoredNullsAreLeftOutEvenAfterBuild() {
        ObjectEncoderBuilder builder = new ObjectEncoderBuilder().registerEncoder(Item.class, ITEM);
        DataEncoder encoder = builder.build();
        // The flag is set after build and still takes effect, so the built encoder reads the
        // builder's setting at encode time instead of copying it.
        builder.setIgnoreNullValues(true);

        // done, due and child are null and left out; count is a constant int, so it is always
        // written.
        assertEquals("{\"name\":\"n\",\"count\":3}", encoder.encode(new Item("n", null, null, null)));
    }

    @Test
    public void configuredObjectEncoderReplacesBuiltInValueEncoder() {
        DataEncoder encoder = new ObjectEncoderBuilder()
                .configure(config -> config.registerEncoder(String.class,
                        (ObjectEncoder<String>) (s, ctx) -> ctx.add("length", s.length())))
                .build();

        // Under this encoder the string becomes an object holding its length instead of a quoted
        // string.
        assertEquals("{\"length\":4}", encoder.encode("four"));
    }
}
