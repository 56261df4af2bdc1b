/*
 * Creates a ViewModel from a factory through a chain of create methods. It tries the
 * KClass-with-extras method first, then the Java Class-with-extras method, then the Class-only
 * method. Each fallback runs only when the step before it throws AbstractMethodError.
 */
package app.extras;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public abstract class ViewModelCreator {
    // Falls back to the older factory methods when the factory does not implement the newer ones
    public static final ViewModel create(ViewModelProvider.Factory factory,
                                          KClass modelClass, Extras extras) {

        ViewModel viewModel;
        try {
            viewModel = factory.create(modelClass, extras);
        } catch (AbstractMethodError e) {
            try {
                viewModel = factory.create(JvmClassMappingKt.getJavaClass(modelClass), extras);
            } catch (AbstractMethodError e2) {
                // On this last path the extras are not passed to the factory.
                viewModel = factory.create(JvmClassMappingKt.getJavaClass(modelClass));
            }
        }

        return viewModel;
    }
}
