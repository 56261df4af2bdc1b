/*
 * Connects a web app running in a WebView to native code. Three setup methods install a chrome
 * client, a navigation client and page settings on a given WebView. performNativeAction, exposed
 * to page scripts, reads a JSON message, maps its action name to a WebAppAction and routes it to
 * one of the listeners passed to the constructor. Loading failures from both clients go to the
 * same loading listener, while permission prompts and URL navigation are decided against the
 * allowed_domains resource. lastRawMessage and lastAction hold only the most recent message and
 * are overwritten on every call.
 */
package no.evvitix.apps.trumf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import constants.SavedDataKey;
import model.QrSource;
import enums.WebAppAction;

import interfaces.AuthenticationInterface;
import interfaces.ExternalLinkInterface;
import interfaces.NavigationInterface;
import interfaces.WebAppDataInterface;
import interfaces.WebViewLoadingInterface;
import interfaces.WebshopPaymentInterface;

import java.util.Arrays;

import no.evvitix.apps.trumf.objects.LoginDTO;
import no.evvitix.apps.trumf.objects.TrumfAccountType;
import no.evvitix.apps.trumf.objects.WebshopPaymentInitiate;

import org.json.JSONException;
import org.json.JSONObject;

import ui.dtkdialog.LogoutInterface;

import util.Logger;
import util.WebAppCommands;

public final class WebAppBridge {
   private static final String TAG;
   private Context context;
   private final NavigationInterface navigator;
   private final WebViewLoadingInterface loadingListener;
   private final WebshopPaymentInterface paymentListener;
   private final AuthenticationInterface authListener;
   private final WebAppDataInterface dataStore;
   private final ExternalLinkInterface externalLinks;
   private final LogoutInterface logoutListener;
   /**
    * Overwritten by each performNativeAction call; lastAction is cleared first, so a message whose
    * action cannot be read never keeps the previous action.
    */
   private String lastRawMessage;
   private WebAppAction lastAction;

   static {
      TAG = WebAppBridge.class.getSimpleName();
   }

   public WebAppBridge(Context mContext, ExternalLinkInterface externalLinkInterface, WebViewLoadingInterface webViewLoadingInterface, AuthenticationInterface authenticationInterface, WebAppDataInterface webAppDataInterface, NavigationInterface navigationInterface, WebshopPaymentInterface webshopPaymentInterface, LogoutInterface logoutInterface) {
      this.context = mContext;
      this.externalLinks = externalLinkInterface;
      this.loadingListener = webViewLoadingInterface;
      this.authListener = authenticationInterface;
      this.dataStore = webAppDataInterface;
      this.navigator = navigationInterface;
      this.paymentListener = webshopPaymentInterface;
      this.logoutListener = logoutInterface;
   }

   public final void setupChromeClient(WebView webView) {
      webView.setWebChromeClient(new WebChromeClient() {
         @Override
         public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks every console message from the page as handled, so none goes on
            // to default handling.
            return true;
         }

         @Override
         public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // A prompt with a null origin or callback is dropped without an answer.
            if (origin != null && callback != null) {
               WebAppBridge.this.navigator.onGeolocationPermission(origin, callback);
            }

         }

         @Override
         public void onPermissionRequest(PermissionRequest request) {
            Logger.log(WebAppBridge.TAG, "onPermissionRequest");
            // An empty allowed_domains list grants every request; otherwise only an origin whose
            // host exactly equals a listed entry gets all requested resources. For example, with
            // the list [a.example], a.example is granted, while sub.a.example or a null host is
            // denied.
            String[] allowedDomains = webView.getResources().getStringArray(R.array.allowed_domains);
            Uri origin = request.getOrigin();
            String host = origin != null ? origin.getHost() : null;
            if (allowedDomains.length == 0 || Arrays.asList(allowedDomains).contains(host)) {
               request.grant(request.getResources());
            } else {
               request.deny();
            }
         }

         @Override
         public boolean onShowFileChooser(WebView view, ValueCallback filePathCallback, WebChromeClient.FileChooserParams params) {
            // The navigator's result is returned as is; true tells WebView that the callback will
            // be invoked later with the chosen files.
            return WebAppBridge.this.navigator.onShowFileChooser(webView, filePathCallback, params);
         }
      });
   }

   public final void setupWebViewClient(WebView webView) {
      webView.setWebViewClient(new WebViewClient() {
         @Override
         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older overload and the request-based one below both end in onLoadFailed; a null
            // description or error becomes the text "null" through String.valueOf, and a null
            // error gives code 0.
            WebAppBridge.this.loadingListener.onLoadFailed(errorCode, String.valueOf(description));
         }

         @Override
         public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            WebViewLoadingInterface listener = WebAppBridge.this.loadingListener;
            int errorCode = error != null ? error.getErrorCode() : 0;
            listener.onLoadFailed(errorCode, String.valueOf(error != null ? error.getDescription() : null));
         }

         @Override
         public void onPageFinished(WebView view, String url) {
            Logger.log(WebAppBridge.TAG, "Page did finish loading url: " + url);
         }

         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.log(WebAppBridge.TAG, "Page did start loading url: " + url);
         }

         @Override
         public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Logger.logError("loading failed with http error " + (errorResponse != null ? errorResponse.getReasonPhrase() : null) + " for request " + (request != null ? request.getUrl() : null));
            Uri url;
            String path;
            if (request != null && (url = request.getUrl()) != null) {
               path = url.getPath();
            } else {
               path = null;
            }

            // A failed favicon request is logged but not reported, so a missing icon does not
            // count as a page failure; with no request, the path is null and the error is
            // reported.
            if (!"/favicon.ico".equals(path)) {
               WebViewLoadingInterface listener = WebAppBridge.this.loadingListener;
               int statusCode = errorResponse != null ? errorResponse.getStatusCode() : 0;
               String reasonPhrase = errorResponse != null ? errorResponse.getReasonPhrase() : null;
               listener.onLoadFailed(statusCode, String.valueOf(reasonPhrase));
            }

            super.onReceivedHttpError(view, request, errorResponse);
         }

         @Override
         public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Reports the primary SSL error code with a fixed user-facing message; the base
            // implementation then cancels the load.
            WebAppBridge.this.loadingListener.onLoadFailed(error != null ? error.getPrimaryError() : 0, "Kunne ikke sette opp sikker kommunikasjon");
            super.onReceivedSslError(view, handler, error);
         }

         @Override
         public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
         }

         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent;
            // Returning true stops the WebView from loading the URL itself, and false lets it load
            // in place; tel: opens the dialer and mailto: opens a VIEW intent.
            if (url.startsWith("tel:")) {
               Logger.log(WebAppBridge.TAG, "Should call tlf: " + url);
               intent = new Intent("android.intent.action.DIAL");
               intent.setData(Uri.parse(url));
               try {
                  view.getContext().startActivity(intent);
               } catch (ActivityNotFoundException e) {
                  Logger.log(WebAppBridge.TAG, "No app to call: " + e);
               }
               // True is returned even when no app handles the intent, so the link is dropped
               // after logging.
               return true;
            } else if (url.startsWith("mailto:")) {
               Logger.log(WebAppBridge.TAG, "Should mail: " + url);
               intent = new Intent("android.intent.action.VIEW");
               intent.setData(Uri.parse(url));
               try {
                  view.getContext().startActivity(intent);
               } catch (ActivityNotFoundException e) {
                  Logger.log(WebAppBridge.TAG, "No app to mail: " + e);
               }
               return true;
            } else {
               // Hosts outside a non-empty allowed list are opened outside the WebView
               String[] allowedDomains = view.getResources().getStringArray(R.array.allowed_domains);
               String host = Uri.parse(url).getHost();
               if (allowedDomains.length != 0 && !Arrays.asList(allowedDomains).contains(host)) {
                  Logger.log(WebAppBridge.TAG, "Should override URL loading: " + url);
                  Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
                  try {
                     view.getContext().startActivity(i);
                  } catch (ActivityNotFoundException e) {
                     Logger.log(WebAppBridge.TAG, "No app to open the link: " + e);
                  }
                  return true;
               } else {
                  return false;
               }
            }
         }
      });
   }

   public final void configureWebView(WebView webView) {
      // Remote debugging follows the app's debuggable flag, and this static setting applies to
      // every WebView in the process.
      WebView.setWebContentsDebuggingEnabled((webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
      WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setDomStorageEnabled(true);
      webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
      webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
      webSettings.setMediaPlaybackRequiresUserGesture(true);
      webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      // When this boolean resource is true, the whole user-agent string is replaced rather than
      // extended.
      if (TrumfApplication.Companion.getAppContext().getResources().getBoolean(R.bool.allow_ngrok)) {
         Logger.log(TAG, "Setting UA to 'TrumfApp' since feature allow-ngrok is enabled");
         webSettings.setUserAgentString("TrumfApp");
      }

   }

   // Messages from the web app are JSON objects with an "action" name and a "data" payload
   @JavascriptInterface
   public final void performNativeAction(String data) throws JSONException {
      // WebView calls this on a background thread, not the UI thread, so every listener below is
      // invoked from that thread.
      this.lastRawMessage = data;
      this.lastAction = null;
      TrumfAccountType accountType = null;
      String payloadDataRaw;

      // The message is parsed twice, once for action and once for data. If data is missing, the
      // exception is logged and payloadDataRaw is null, but an action already read stays set, so
      // the message still dispatches.
      try {
         String action = new JSONObject(data).getString("action");
         if (action != null) {
            this.lastAction = WebAppAction.Companion.fromString(action);
         }

         payloadDataRaw = (new JSONObject(data)).getString("data");
      } catch (Exception e) {
         Logger.log(TAG, "Error for data " + data + ": " + e);
         payloadDataRaw = null;
      }

      Logger.log(TAG, "App web receive JS: " + data);
      WebAppAction action = this.lastAction;
      // A message with no readable action is only logged, and nothing is dispatched.
      if (action == null) {
         Logger.log(TAG, "Request for unsupported JS: " + data);
      } else {
         JSONObject payloadDataJSON;
         Uri.Builder builder;
         Intent intent;
         String value;
         JSONObject jsonObject;
         String url;
         Uri uri;
         switch (action) {
            case VippsPaymentInitiate:
               try {
                  // Here data is a URL string opened with a VIEW intent; failures to parse or
                  // launch are caught and logged.
                  value = (new JSONObject(data)).getString("data");
                  intent = new Intent("android.intent.action.VIEW", Uri.parse(value));
                  this.context.startActivity(intent);
               } catch (Exception e) {
                  Logger.log(TAG, "Failed to open Vipps URL: " + e.getMessage());
               }
               break;
            case WebshopPaymentInitiate:
               try {
                  // The whole message, not just data, is deserialized into the payload type, and
                  // its data field is passed on.
                  WebshopPaymentInitiate payload = (new Gson()).fromJson(data, WebshopPaymentInitiate.class);
                  this.paymentListener.openWebshopPayment(payload.getData());
               } catch (Exception e) {
                  Logger.log(TAG, "Error parsing WebshopPaymentInitiate: " + e);
               }
               break;
            case Login:
               try {
                  // This case alone uses payloadDataRaw. If it is missing or unparsable, or gives
                  // no login type, the fixed default account type is used instead.
                  accountType = (new Gson()).fromJson(payloadDataRaw, LoginDTO.class).getLoginType();
               } catch (Exception e) {
                  Logger.log(TAG, "Error parsing LoginDTO: " + e);
               }

               this.authListener.onAccountTypeSelected(accountType == null ? TrumfAccountType.Trumf : accountType);
               break;
            case LoadingComplete:
               this.loadingListener.onLoadingComplete();
               break;
            case GetMemberId:
               try {
                  jsonObject = new JSONObject(data);
                  value = jsonObject.getString("data");
                  this.dataStore.onMemberIdReceived(value);
               } catch (Exception e) {
                  Logger.log(TAG, "Error parsing member ID: " + e);
               }
               break;
            case GetQrCode:
               this.dataStore.fetchQrCode();
               break;
            case ShowNetworkErrorDialog:
               this.loadingListener.onWebAppError();
               break;
            case RefreshAccessToken:
               // This parse is outside any try, so a missing data object or forceRefresh field
               // leaves the method as a JSONException; forceRefresh 1 forces a refresh, and any
               // other integer does not.
               jsonObject = (new JSONObject(data)).getJSONObject("data");
               int forceRefresh = jsonObject.getInt("forceRefresh");
               this.authListener.refreshToken(forceRefresh == 1);
               break;
            case SetPushNotificationsConsent:
               this.dataStore.onPushPermissionCheck();
               break;
            case OpenExternalLink:
               try {
                  jsonObject = new JSONObject(data);
                  url = jsonObject.getJSONObject("data").getString("url");
                  this.externalLinks.openExternalUrl(url);
               } catch (Exception e) {
                  Logger.log(TAG, "Error opening external link: " + e);
               }
               break;
            case OpenRegisterBiometricsURLInBrowser:
               uri = Uri.parse(TrumfApplication.Companion.getAppContext().getString(R.string.auth_base_url));
               builder = uri.buildUpon();
               builder.appendPath("trumfid").appendPath("biometri").appendPath("registration").appendPath("external").appendQueryParameter("returnUrl", TrumfApplication.Companion.getAppContext().getString(R.string.trumf_app_scheme) + "://oauth/redirect").appendQueryParameter("clientId", TrumfApplication.Companion.getAppContext().getString(R.string.OAuthClientId));
               intent = new Intent("android.intent.action.VIEW", builder.build());
               this.context.startActivity(intent);
               break;
            case OpenDTK:
               this.navigator.openQrCode(QrSource.Webapp);
               break;
            case ScanBarcode:
               this.navigator.showFragment();
               break;
            case ScanBarcodeDone:
               this.navigator.hideFragment();
               break;
            case OverrideAppUrl:
               // On any parse failure, the override is set to an empty string rather than left as
               // it was.
               try {
                  payloadDataJSON = new JSONObject(data);
                  Logger logger = Logger.INSTANCE;
                  url = payloadDataJSON.getJSONObject("data").getString("appurl");
                  logger.setOverrideAppUrl(url);
                  Logger.log(TAG, "Switching to override APP_URL: " + logger.getAppUrl(this.context));
               } catch (Exception e) {
                  Logger.INSTANCE.setOverrideAppUrl("");
                  Logger.log(TAG, "Error parsing override APP_URL: " + e);
               }
               break;
            case OverrideClientId:
               // Same rule as the app URL override: the client id override is reset to an empty
               // string when data.clientId cannot be read.
               try {
                  payloadDataJSON = new JSONObject(data);
                  Logger logger = Logger.INSTANCE;
                  logger.setOverrideClientId(payloadDataJSON.getJSONObject("data").getString("clientId"));
                  Logger.log(TAG, "Switching to override client_id: " + logger.getClientId());
               } catch (Exception e) {
                  Logger.INSTANCE.setOverrideClientId("");
                  Logger.log(TAG, "Error parsing override client_id: " + e);
               }
               break;
            case RequestLogOut:
               this.logoutListener.openLogoutActivity();
               break;
            case OpenSettings:
               try {
                  payloadDataJSON = new JSONObject(data);
                  int screenNum = payloadDataJSON.getInt("data");
                  // Only screen number 1 is mapped, to the system security settings; other numbers
                  // are logged and ignored.
                  if (screenNum == 1) {
                     intent = new Intent("android.settings.SECURITY_SETTINGS");
                     this.context.startActivity(intent);
                  } else {
                     Logger.log(TAG, "Unknown Settings page: " + screenNum);
                  }
               } catch (Exception e) {
                  Logger.log(TAG, "Error parsing member ID: " + e);
               }
               break;
            case PlatformAuthenticatorAvailableRequest:
               this.authListener.onDeviceInfoRequested();
               break;
            case SetSavedData:
               try {
                  payloadDataJSON = new JSONObject(data);
                  // getString also accepts a nested object and returns its JSON text, which is
                  // what GetSavedData later sends back.
                  String savedData = payloadDataJSON.getString("data");
                  Logger.INSTANCE.putString(SavedDataKey.SavedData.getKey(), savedData);
               } catch (Exception e) {
                  Logger.log(TAG, "Error parsing SetSavedData: " + e);
               }
               break;
            case GetSavedData:
               value = Logger.getString(SavedDataKey.SavedData.getKey());
               // A missing or empty stored value is sent as the empty JSON object "{}", so the web
               // app never receives an empty string.
               if (value == null || value.length() <= 0) {
                  value = "{}";
               }

               WebAppCommands.INSTANCE.sendSavedData(value);
               break;
            case ForceLogOut:
               this.authListener.logOut(false);
               break;
            case ReachedNavigationEnd:
               this.navigator.onNavigationEnd();
               break;
            case DownloadReceipt:
               try {
                  payloadDataJSON = new JSONObject(data);
                  value = payloadDataJSON.getJSONObject("data").getString("url");
                  // The url field is handed to saveBase64Image unchanged.
                  this.dataStore.saveBase64Image(value);
               } catch (Exception e) {
                  Logger.log(TAG, "Error downloading receipt.");
               }
               break;
            case ReadyForAppEnvConfig:
               this.dataStore.onPackageInfoRequested();
               break;
            case ReloadApp:
               this.loadingListener.reloadPage();
               break;
            case SetBrightness:
               try {
                  // data must be an integer, and it is passed on without changing it.
                  int brightness = (new JSONObject(data)).getInt("data");
                  Logger.log(TAG, "Success parsing SetBrightness: " + brightness);
                  this.dataStore.onBrightnessChanged(brightness);
               } catch (Exception e) {
                  Logger.log(TAG, "Error parsing SetBrightness: " + e);
               }
               break;
            default:
               break;
         }
      }

   }
}
