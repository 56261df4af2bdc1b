/*
 * Checks that ViewModelCreator.create passes its extras to the factory, and that a MutableExtras
 * built from another copies its entries. The later put of "hallo" on the source misses the copy,
 * so the model gets "hei". Empty extras return null for any key.
 */
package app.extras;

import static org.junit.Assert.*;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.Test;

public class ViewModelCreatorTest {
    static final Extras.Key GREETING = new Extras.Key() {};

    public static class GreetingModel extends ViewModel {
        final Object greeting;

        GreetingModel(Object greeting) {
            this.greeting = greeting;
        }
    }

    @Test
    public void factoryReadsTheExtras() {
        ViewModelProvider.Factory factory = new ViewModelProvider.Factory() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
                // The cast is unchecked because create must return T, while this factory always
                // builds GreetingModel.
                return (T) new GreetingModel(extras.get(GREETING));
            }
        };
        MutableExtras extras = new MutableExtras();
        extras.put(GREETING, "hei");
        MutableExtras copy = new MutableExtras(extras);
        extras.put(GREETING, "hallo");

        ViewModel model = ViewModelCreator.create(factory, JvmClassMappingKt.getKotlinClass(GreetingModel.class), copy);

        assertEquals("hei", ((GreetingModel) model).greeting);
        assertNull(Extras.EmptyExtras.INSTANCE.get(GREETING));
    }
}
