package no.evvitix.apps.trumf;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.S_2;

import e.b_2;

import ui.dtkdialog.MainActivityInjector;

public abstract class BaseInjectActivity extends AppCompatActivity implements P4.b_2 {
   private volatile N4.a_2 componentManager;
   private final Object componentLock = new Object();
   private N4.f_2 retainedComponentManager;
   private boolean injected = false;

   BaseInjectActivity() {
      registerInjectionListener();
   }

   private void registerInjectionListener() {
      this.B0(new b_2() {
         @Override
         public void a(Context context) {
            BaseInjectActivity.this.injectActivity();
         }
      });
   }

   private void injectIfNeeded() {
      if (this.getApplication() instanceof P4.b_2) {
         this.retainedComponentManager = this.getComponentManager().b();
         if (this.retainedComponentManager.b()) {
            this.retainedComponentManager.c(this.r());
         }
      }
   }

   @Override
   public final Object g() {
      return this.getComponentManager().g();
   }

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.injectIfNeeded();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      N4.f_2 manager = this.retainedComponentManager;
      if (manager != null) {
         manager.a();
      }

   }

   @Override
   public S_2.c_2 q() {
      return M4.a_2.a(this, super.q());
   }

   public final N4.a_2 getComponentManager() {
      if (this.componentManager == null) {
         synchronized(this.componentLock) {
            if (this.componentManager == null) {
               this.componentManager = this.createComponentManager();
            }
         }
      }

      return this.componentManager;
   }

   protected N4.a_2 createComponentManager() {
      return new N4.a_2(this);
   }

   protected void injectActivity() {
      if (!this.injected) {
         this.injected = true;
         ((MainActivityInjector)this.g()).injectMainActivity((MainActivity) P4.d_2.a(this));
      }

   }
}
