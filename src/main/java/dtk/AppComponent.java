/*
 * Hilt component classes that hand out nested components with no bindings. The application
 * component gives a builder for RetainedComponent. Each retained component keeps one
 * RetainedLifecycleImpl and gives builders for MainActivityComponent. The activity component
 * injects nothing and returns a view model factory with an empty map of Hilt view models. Every
 * builder drops its inputs, so the saved-state holder, activity, handle and lifecycle passed to it
 * are not kept anywhere.
 */
package dtk;

import android.app.Activity;

import androidx.lifecycle.SavedStateHandle;

import java.util.Collections;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponent;

import no.evvitix.apps.trumf.MainActivity;
import ui.dtkdialog.MainActivityInjector;

/**
 * The app's injection components, the ones Hilt's generator would write: the application's,
 * one per retained activity and one per activity. The activity component injects MainActivity,
 * which has nothing to inject, and hands view models to the activity's own default factory (the
 * app has no Hilt view models).
 */
final class AppComponent implements GeneratedComponent,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {

   @Override
   public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call returns a new builder. savedStateHandleHolder returns the builder without
      // storing the holder, and each build call yields a fresh RetainedComponent.
      return new ActivityRetainedComponentBuilder() {
         @Override
         public ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder holder) {
            return this;
         }

         @Override
         public ActivityRetainedComponent build() {
            return new RetainedComponent();
         }
      };
   }

   static final class RetainedComponent implements ActivityRetainedComponent, GeneratedComponent,
         ActivityComponentManager.ActivityComponentBuilderEntryPoint,
         HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
      /**
       * Each retained component creates one lifecycle along with itself, so
       * getActivityRetainedLifecycle returns the same object for as long as that component lives.
       */
      private final RetainedLifecycleImpl lifecycle = new RetainedLifecycleImpl();

      @Override
      public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
         return lifecycle;
      }

      @Override
      public ActivityComponentBuilder activityComponentBuilder() {
         return new ActivityComponentBuilder() {
            @Override
            public ActivityComponentBuilder activity(Activity activity) {
               // The activity is not stored, and each build call returns a new
               // MainActivityComponent that depends on nothing.
               return this;
            }

            @Override
            public ActivityComponent build() {
               return new MainActivityComponent();
            }
         };
      }
   }

   static final class MainActivityComponent implements ActivityComponent, GeneratedComponent,
         MainActivityInjector, DefaultViewModelFactories.ActivityEntryPoint {

      /**
       * The body is empty, so a call leaves the activity exactly as it was.
       */
      @Override
      public void injectMainActivity(MainActivity activity) {
      }

      @Override
      public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
         // Each call creates a new factory and a new builder. The map is the immutable empty map,
         // so no view model key resolves to a Hilt binding.
         return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
               Collections.emptyMap(), new NoViewModelComponentBuilder());
      }
   }

   /** Builds the component of a Hilt view model; the app declares none, so it holds nothing. */
   static final class NoViewModelComponentBuilder implements ViewModelComponentBuilder {
      @Override
      public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
         return this;
      }

      @Override
      public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle lifecycle) {
         return this;
      }

      @Override
      public ViewModelComponent build() {
         // An anonymous component with no members. The handle and lifecycle passed to the setters
         // above never reach it.
         return new ViewModelComponent() {
         };
      }
   }
}
