/*
 * Ties a Dagger Hilt activity component to the activity lifecycle. The constructor registers a
 * context-available listener that injects the activity once. The component manager is built lazily
 * on first use and is shared by injection and generatedComponent. The saved-state handle holder is
 * fetched after super.onCreate and cleared in onDestroy, and view models come from a Hilt factory
 * wrapped around the default one.
 */
package no.evvitix.apps.trumf;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import ui.dtkdialog.MainActivityInjector;

public abstract class BaseInjectActivity extends AppCompatActivity implements GeneratedComponentManagerHolder {
   /**
    * Volatile so the unlocked null check in getComponentManager sees a manager fully built by
    * another thread.
    */
   private volatile ActivityComponentManager componentManager;
   private final Object componentLock = new Object();
   private SavedStateHandleHolder savedStateHandleHolder;
   private boolean injected = false;

   BaseInjectActivity() {
      registerInjectionListener();
   }

   private void registerInjectionListener() {
      // The listener fires while the activity receives its context inside super.onCreate, so code
      // after that call in subclasses already sees injected fields.
      this.addOnContextAvailableListener(new OnContextAvailableListener() {
         @Override
         public void onContextAvailable(Context context) {
            BaseInjectActivity.this.injectActivity();
         }
      });
   }

   private void initSavedStateHandleHolder() {
      // The holder is fetched only when the application itself holds a generated component;
      // otherwise it stays null, and onDestroy skips clearing it.
      if (this.getApplication() instanceof GeneratedComponentManagerHolder) {
         this.savedStateHandleHolder = this.getComponentManager().getSavedStateHandleHolder();
         // Extras are set only while the holder reports itself invalid, so a valid holder keeps
         // the extras it already has.
         if (this.savedStateHandleHolder.isInvalid()) {
            this.savedStateHandleHolder.setExtras(this.getDefaultViewModelCreationExtras());
         }
      }
   }

   @Override
   public final Object generatedComponent() {
      return this.getComponentManager().generatedComponent();
   }

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.initSavedStateHandleHolder();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      SavedStateHandleHolder holder = this.savedStateHandleHolder;
      if (holder != null) {
         holder.clear();
      }

   }

   @Override
   public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
      return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
   }

   @Override
   public final ActivityComponentManager componentManager() {
      return this.getComponentManager();
   }

   public final ActivityComponentManager getComponentManager() {
      // Double-checked locking: the lock is taken only while no manager exists, and the second
      // check stops two threads from each building one.
      if (this.componentManager == null) {
         synchronized(this.componentLock) {
            if (this.componentManager == null) {
               this.componentManager = this.createComponentManager();
            }
         }
      }

      return this.componentManager;
   }

   protected ActivityComponentManager createComponentManager() {
      return new ActivityComponentManager(this);
   }

   protected void injectActivity() {
      // The flag limits injection to once per instance even if context-available events repeat;
      // the cast expects the concrete activity to be MainActivity.
      if (!this.injected) {
         this.injected = true;
         ((MainActivityInjector)this.generatedComponent()).injectMainActivity((MainActivity) UnsafeCasts.unsafeCast(this));
      }

   }
}
