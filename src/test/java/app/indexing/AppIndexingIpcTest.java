/*
 * Tests the indexing Binder proxy from AppIndexingServiceStub against a local Binder service. The
 * service unwraps the client context and reads the request. It then answers with an IndexingMode,
 * or writes an exception that the proxy rethrows to the caller. Requests are built from a Thing
 * and from the raw constructor, where a type of 5 arrives as 0.
 */
package app.indexing;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.firebase.appindexing.internal.Thing;
import com.google.firebase.appindexing.internal.ThingMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppIndexingIpcTest {
    /** The indexing service end of the Binder; answers with a mode, or with an error. */
    private static final class LocalIndexingService extends Binder {
        ThingRequest request;
        Object clientContext;
        boolean fail;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("com.google.firebase.appindexing.internal.IAppIndexingService");
            // In-process, unwrap gives back the very object the client wrapped, here "ctx".
            clientContext = ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
            request = data.readInt() != 0 ? ThingRequest.CREATOR.createFromParcel(data) : null;
            if (fail) {
                // The proxy reads this as an exception and rethrows it as IllegalStateException
                // with the same message.
                reply.writeException(new IllegalStateException("index full"));
                return true;
            }
            reply.writeNoException();
            reply.writeInt(1);
            // Code 8 answers mode 2 and any other code answers 0, so the assertion on 2 also
            // proves requestIndexing used code 8.
            new IndexingMode(code == 8 ? 2 : 0).writeToParcel(reply, 0);
            return true;
        }
    }

    @Test
    public void requestIndexingIsAnsweredWithAMode() {
        LocalIndexingService service = new LocalIndexingService();
        Thing thing = new Thing(1, null, new ThingMetadata(true, 3, "a@b.no", null, null), "id-1", "Receipt");

        IndexingMode mode = AppIndexingServiceStub.asInterface(service)
                .requestIndexing((ObjectWrapper) ObjectWrapper.wrap("ctx"), ThingRequest.ofThings(thing));

        assertEquals(2, mode.value);
        assertEquals("ctx", service.clientContext);
        assertEquals(1, service.request.type);
        assertEquals(1, service.request.things.length);
    }

    @Test
    public void serviceErrorsReachTheCallerAndUnknownTypesBecomeZero() {
        LocalIndexingService service = new LocalIndexingService();
        service.fail = true;
        ThingRequest request = new ThingRequest(5, null, new String[] {"a"}, null, null, "ns", "pkg");
        try {
            AppIndexingServiceStub.asInterface(service).requestIndexing((ObjectWrapper) ObjectWrapper.wrap("ctx"), request);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("index full", e.getMessage());
        }
        // The service parsed the request before failing, so its fields can still be checked. Type
        // 5 became 0, while ids and package name were kept.
        assertEquals(0, service.request.type);
        assertArrayEquals(new String[] {"a"}, service.request.ids);
        assertEquals("pkg", service.request.packageName);
    }
}
