/*
 * Tests the store that DataStoreFactory builds over a file holding an int as decimal text. It
 * covers reading, updating and writing back, the default value for a missing file, a corrupt file
 * with and without a handler, and a migration applied before the first read. Every store runs on
 * one IO-dispatcher scope, which is cancelled after each test, and each read blocks until the
 * store's data flow emits its first value.
 */
package app.datastore;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.DataMigration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import handlers.CustomCorruptionHandler;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.FlowKt;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataStoreFactoryTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the single file name
     * cannot leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());

    /** Keeps an int as its decimal text; any other text is corrupt. */
    private static final Serializer INT_TEXT = new Serializer() {
        @Override
        public Object readDefault() {
            // This is the value a store produces when its file does not exist, as
            // missingFileReadsDefault expects.
            return 0;
        }

        @Override
        public Object readFrom(InputStream inputStream, Continuation continuation) throws CorruptionException {
            try {
                return Integer.parseInt(new String(inputStream.readAllBytes(), UTF_8));
            } catch (IOException | NumberFormatException e) {
                // A failed read and text that does not parse, such as junk, both become
                // CorruptionException, which is the exception that sends the store to its
                // corruption handler.
                throw new CorruptionException("not an int", e);
            }
        }

        @Override
        public Object writeTo(Object value, OutputStream outputStream, Continuation continuation) {
            try {
                outputStream.write(value.toString().getBytes(UTF_8));
            } catch (IOException e) {
                // writeTo declares no checked IOException, so a write failure is wrapped in an
                // unchecked one.
                throw new UncheckedIOException(e);
            }
            // Returning Unit tells the caller that the write finished without suspending.
            return Unit.INSTANCE;
        }
    };

    @After
    public void cancelScope() {
        CoroutineScopeKt.cancel(scope, null);
    }

    private File file(String text) throws IOException {
        // Every call names the same file in the test's folder; with null text nothing is written,
        // so the file is missing.
        File file = new File(folder.getRoot(), "store");
        if (text != null) {
            Files.write(file.toPath(), text.getBytes(UTF_8));
        }
        return file;
    }

    private DataStore create(File file, CustomCorruptionHandler handler, List migrations) {
        // The handler is passed through as given, even when it is null;
        // corruptFileWithoutHandlerFailsRead shows that such a store then fails the read.
        return DataStoreFactory.instance.create(INT_TEXT, handler, migrations, scope, () -> file);
    }

    private static Object read(DataStore store) throws InterruptedException {
        // first takes one emission and stops collecting, so the call returns as soon as the
        // current value is available.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> FlowKt.first(store.getDataFlow(), c));
    }

    @Test
    public void readsFromFileUpdatesAndWritesBack() throws Exception {
        File file = file("41");
        DataStore store = create(file, null, Collections.emptyList());

        assertEquals(41, read(store));
        // updateData hands the current value 41 to the transform and returns the 42 it stored.
        Object updated = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (s, c) -> store.updateData((value, c2) -> (Integer) value + 1, c));

        assertEquals(42, updated);
        assertEquals(42, read(store));
        // Checks that the new value reached the file as text, not only the store's in-memory copy.
        assertEquals("42", new String(Files.readAllBytes(file.toPath()), UTF_8));
    }

    @Test
    public void missingFileReadsDefault() throws Exception {
        assertEquals(0, read(create(file(null), null, Collections.emptyList())));
    }

    @Test
    public void corruptFileIsReplacedByHandlersData() throws Exception {
        File file = file("junk");
        DataStore store = create(file, new CustomCorruptionHandler(e -> 7), Collections.emptyList());

        // junk fails to parse, so the handler's 7 becomes the value and is written over the file.
        assertEquals(7, read(store));
        assertEquals("7", new String(Files.readAllBytes(file.toPath()), UTF_8));
    }

    @Test
    public void corruptFileWithoutHandlerFailsRead() throws Exception {
        DataStore store = create(file("junk"), null, Collections.emptyList());

        assertThrows(CorruptionException.class, () -> read(store));
    }

    @Test
    public void migrationsRunBeforeFirstRead() throws Exception {
        DataMigration<Integer> toHundreds = new DataMigration<Integer>() {
            @Override
            public Object shouldMigrate(Integer value, Continuation<? super Boolean> c) {
                // 3 is below 100, so migrate runs and turns 3 into 300 before the first value is
                // emitted.
                return value < 100;
            }

            @Override
            public Object migrate(Integer value, Continuation<? super Integer> c) {
                return value * 100;
            }

            @Override
            public Object cleanUp(Continuation<? super Unit> c) {
                // No cleanup is needed; returning Unit marks it as finished.
                return Unit.INSTANCE;
            }
        };

        assertEquals(300, read(create(file("3"), null, Collections.singletonList(toHundreds))));
    }
}
