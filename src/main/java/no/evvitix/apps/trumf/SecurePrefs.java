/*
 * Keeps app-wide state in one shared instance: the application context, a listener, flags for
 * initialization, load state and connectivity, and two SharedPreferences handles.
 * initEncryptedPrefs creates or reuses an AES-GCM master key in the Android keystore and opens an
 * EncryptedSharedPreferences file under the given name. It reads the stored context, so
 * setAppContext has to be called before it.
 */
package no.evvitix.apps.trumf;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

import util.LoadState;
import utils.AppListener;

public final class SecurePrefs {
   /**
    * Created eagerly at class load, so getInstance never returns null and every caller shares
    * these fields.
    */
   private static final SecurePrefs INSTANCE = new SecurePrefs();
   public SharedPreferences encryptedPrefs;
   public SharedPreferences plainPrefs;
   private boolean initialized;
   private LoadState loadState = LoadState.Started;
   // Until the network callback tells otherwise, the device counts as connected.
   private boolean connected = true;
   private AppListener listener;
   public Context appContext;

   public static final SecurePrefs getInstance() {
      return INSTANCE;
   }

   public final AppListener getListener() {
      return this.listener;
   }

   public final Context getAppContext() {
      return this.appContext;
   }

   public final boolean isInitialized() {
      return this.initialized;
   }

   public final void setListener(AppListener listener) {
      this.listener = listener;
   }

   public final void setAppContext(Context appContext) {
      this.appContext = appContext;
   }

   public final void setInitialized(boolean initialized) {
      this.initialized = initialized;
   }

   public final LoadState getLoadState() {
      return this.loadState;
   }

   public final void setLoadState(LoadState loadState) {
      this.loadState = loadState;
   }

   public final boolean isConnected() {
      return this.connected;
   }

   public final void setConnected(boolean connected) {
      this.connected = connected;
   }

   /**
    * If the keystore key or the encrypted file cannot be set up, this throws before the
    * assignment, so encryptedPrefs keeps its earlier value.
    */
   public final void initEncryptedPrefs(String name) throws GeneralSecurityException, IOException {
      // purposes 3 = PURPOSE_ENCRYPT | PURPOSE_DECRYPT
      KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("_androidx_security_master_key_", 3)
            .setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(MasterKey.DEFAULT_AES_GCM_MASTER_KEY_SIZE).build();
      MasterKey masterKey = new MasterKey.Builder(this.getAppContext()).setKeyGenParameterSpec(spec).build();
      // Key names use deterministic AES-SIV so the same name always encrypts the same way and can
      // be looked up again; values use AES-GCM.
      this.encryptedPrefs = EncryptedSharedPreferences.create(this.getAppContext(), name, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
   }
}
