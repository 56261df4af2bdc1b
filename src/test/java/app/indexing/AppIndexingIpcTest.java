package app.indexing;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import androidx.test.core.app.ApplicationProvider;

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
    private static final String DESCRIPTOR = "com.google.firebase.appindexing.internal.IAppIndexingService";

    /** The indexing service end of the Binder; answers with a mode, or with an error. */
    private static final class LocalIndexingService extends Binder {
        ThingRequest request;
        Object clientContext;
        boolean fail;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(DESCRIPTOR);
            clientContext = ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
            request = data.readInt() != 0 ? ThingRequest.CREATOR.createFromParcel(data) : null;
            if (fail) {
                reply.writeException(new IllegalStateException("index full"));
                return true;
            }
            reply.writeNoException();
            reply.writeInt(1);
            new IndexingMode(code == 8 ? 2 : 0).writeToParcel(reply, 0);
            return true;
        }
    }

    @Test
    public void requestIndexingIsAnsweredWithAMode() {
        Context context = ApplicationProvider.getApplicationContext();
        LocalIndexingService service = new LocalIndexingService();
        Bundle properties = new Bundle();
        properties.putString("name", "receipt");
        Thing thing = new Thing(1, properties, new ThingMetadata(true, 3, "a@b.no", null, null), "id-1", "Receipt");

        IndexingMode mode = AppIndexingServiceStub.asInterface(service)
                .requestIndexing((ObjectWrapper) ObjectWrapper.wrap(context), ThingRequest.ofThings(thing));

        assertEquals(2, mode.value);
        assertSame(context, service.clientContext);
        assertEquals(1, service.request.type);
        assertEquals(1, service.request.things.length);
        assertNotNull(service.request.things[0]);
    }

    @Test
    public void serviceErrorsReachTheCaller() {
        LocalIndexingService service = new LocalIndexingService();
        service.fail = true;
        try {
            AppIndexingServiceStub.asInterface(service).requestIndexing((ObjectWrapper) ObjectWrapper.wrap("ctx"), ThingRequest.empty());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("index full", e.getMessage());
        }
        assertEquals(4, service.request.type);
    }

    @Test
    public void unknownTypesAreReadBackAsZero() {
        Parcel parcel = Parcel.obtain();
        new ThingRequest(5, null, new String[] {"a"}, null, null, "ns", "pkg").writeToParcel(parcel, 0);
        new IndexingMode(3).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ThingRequest request = ThingRequest.CREATOR.createFromParcel(parcel);
        assertEquals(0, request.type);
        assertArrayEquals(new String[] {"a"}, request.ids);
        assertEquals("pkg", request.packageName);
        assertEquals(3, IndexingMode.CREATOR.createFromParcel(parcel).value);
    }
}
