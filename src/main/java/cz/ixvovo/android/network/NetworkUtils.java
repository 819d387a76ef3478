/*
 * Central networking singleton for the app. It sends JSON calls through one shared Volley queue
 * and makes blocking HTTPS POSTs whose replies are stream-parsed into routes, positions and
 * driving-style events. makeRequest adds the stored session id to most calls, allows a login at
 * most once every three seconds, and tags position and alert calls so they can be cancelled by
 * tag. When a call needs a fresh session, reauthenticate keeps that call in lastRequest and logs
 * in again with saved credentials, using this enum as the listener. onResponse then resends the
 * kept body with the new session id. The blocking methods get a fully buffered body from
 * getHttpResponse and pass it to JsonReader parsers that step into the "d" wrapper object.
 */
package cz.ixvovo.android.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallPrihlaseniResult;
import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.PrihlaseniVysledek;
import cz.ixvovo.android.model.StylJizdy;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.provider.PolohyMeta;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-element enum gives one instance, created when the class is first used and shared across
 * the app; it also listens for its own re-login calls.
 */
public enum NetworkUtils implements KJPDARequest.KJPDAListener {
  INSTANCE;

  private final String TAG = "NetworkUtils";
  public String url;
  public String trafficUrl;
  /**
   * Every asynchronous call and every cancel-by-tag goes through this one queue.
   */
  private final RequestQueue mQueue;
  private final Gson _gson;
  SharedPreferences prefs;
  /**
   * Set by reauthenticate and read by onResponse after a successful login; a second reauthenticate
   * before the login answer arrives replaces the call to be resent.
   */
  private KJPDARequest lastRequest;
  public final static String REAUT = "reaut";

  /**
   * Minimum gap in seconds between two login calls, checked by isLoginAllowed.
   */
  private final static int LOGIN_INTERVAL_SEC = 3;
  /**
   * Epoch seconds of the last login sent, stored as an int; 0 means no login has been sent yet.
   */
  private int lastLoginAttemptTimeInSec;
  private static final byte TYP_APLIKACE = 0;

  /**
   * The server addresses are read once, so url and trafficUrl keep their first values unless the
   * public fields are assigned.
   */
  NetworkUtils () {
    mQueue = Volley.newRequestQueue(KJPda.getApplication());
    url = KJPda.getServerAddress();
    trafficUrl = KJPda.getApplication().getString(R.string.trafficServerAddress);
    _gson = new Gson();
  }

  /**
   * Converts the org.json object back to text and lets Gson fill the class; fields missing from
   * the JSON keep their Java defaults.
   */
  public <T> T parse(final JSONObject json, Class<T> clas) {
    return _gson.fromJson(json.toString(), clas);
  }

  /**
   * A null request body makes Volley send a GET; no tag is set, so neither cancel method reaches
   * this request.
   */
  public void makeGoogleRequest(String url, final Response.Listener<JSONObject> listener,
                          final Response.ErrorListener errorListener) {
    JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
            listener, errorListener);
    mQueue.add(jsObjRequest);
  }


  /**
   * Same GET as makeGoogleRequest, but getHeaders is overridden so each request carries a fixed
   * User-agent header.
   */
  public void makeOsmRequest(String url, final Response.Listener<JSONObject> listener,
                             final Response.ErrorListener errorListener) {
    Log.e(TAG, "Convert gps to address request: " + url);
    JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
        listener, errorListener) {
      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("User-agent", "KJPDA");
        return params;
      }
    };
    mQueue.add(jsObjRequest);
  }

   public void makePositionRequest(String url, final Response.Listener<JSONObject> listener,
                         final Response.ErrorListener errorListener) {
     Log.e(TAG, "Position service request: " + url);
      JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
          listener, errorListener);
      mQueue.add(jsObjRequest);
    }



  /**
   * Saves the push registration id together with the app version and an expiry one week ahead:
   * 1000 * 3600 * 24 * 7 = 604,800,000 ms, which still fits in an int before it is added to the
   * long time.
   */
  public void storeRegistrationId(Context context, String regId) {
    int appVersion = Utils.getAppVersion(context);
    Log.i(null, "Saving regId on app version " + appVersion);

    SharedSettingsHelper.INSTANCE.saveValueInt("appVersion", appVersion);
    SharedSettingsHelper.INSTANCE.saveValueString("registration_id", regId);
    SharedSettingsHelper.INSTANCE.saveValueLong(
        "onServerExpirationTimeMs", System.currentTimeMillis() + 1000 * 3600 * 24 * 7); //one week till refresh

  }

  @SuppressWarnings("UnusedDeclaration")
  private boolean isRegistrationExpired() {
    final long expirationTime = SharedSettingsHelper.INSTANCE.getValueLong("onServerExpirationTimeMs");
    return System.currentTimeMillis() > expirationTime;
  }

  /**
   * When offline, it dismisses the progress dialog and reports NoConnectionError without queueing
   * anything. Otherwise it applies the login throttle, adds the session id and a tag, and queues a
   * KJPDARequest to url + "/" + the method name.
   */
  public void makeRequest(JSONObject json, KJPDARequest.KJPDAListener listener, final KJPDARequest.KJPDARequestType method) throws JSONException {
    if(isNetworkAvailable(KJPda.getApplication().getApplicationContext())) {
      if (method == KJPDARequest.KJPDARequestType.login) {
        if (!isLoginAllowed()) {
          if (listener != null)
            listener.onVolleyError(new VolleyError(KJPda.getApplication().getString(R.string.loginError)), method);
          return;
        }
        // The time is recorded before the call is sent, so a login that fails still blocks another
        // login for three seconds.
        lastLoginAttemptTimeInSec = (int) (System.currentTimeMillis() / 1000);
      }

      // Only login, password recovery and demo run without a session; every other type needs a
      // stored session id, and an empty one ends in a VolleyError with nothing sent.
      if (!(method == KJPDARequest.KJPDARequestType.login || method == KJPDARequest.KJPDARequestType.heslozapomenute || method == KJPDARequest.KJPDARequestType.demo)) {
        final String currentSession = Utils.getSessionId(KJPda.getApplication());
        if (currentSession.isEmpty()) {
          listener.onVolleyError(new VolleyError("empty Session ID"), method);
          return;
        }
        // put replaces any session_id the caller already placed in json.
        json.put("session_id", currentSession);
      }
      KJPDARequest request = new KJPDARequest(url +"/"+ method.getMethodName(), json, listener, method);
      // For login the body is left out of the log, so the credentials are not written there.
      Log.d("Request", "url: " + this.url +"/"+ method.getMethodName() + (method == KJPDARequest.KJPDARequestType.login ? "" : ", request object: " +json));
      if(method == KJPDARequest.KJPDARequestType.overPristupHlaseni
          || method == KJPDARequest.KJPDARequestType.hlaseniInicializace
          || method == KJPDARequest.KJPDARequestType.hlaseniNacist
          || method == KJPDARequest.KJPDARequestType.hlaseniPocetNeprectenychZprav
          || method == KJPDARequest.KJPDARequestType.hlaseniAktualizovatPrectene) {
        Log.d("FCM - Request", "url: " + this.url +"/"+ method.getMethodName() + ", request object: " +json);
      }
      // Position and alert calls are tagged with their enum name so stopAllPositions and
      // cancelAllAlertRequests can cancel them; every other call shares the tag "tag".
      switch (method) {
        case posledniPoziceViceVozidel:
        case AlertAktivitaEditovat:
        case AlertOstatniSeznam:
        case AlertPrekroceniRychlostiLimitEditovat:
        case AlertSOSTlacitkoDetail:
        case AlertSOSTlacitkoEditovat:
        case AlertSledovaniOblastiEditovat:
        case AlertSledovaniOblastiSeznam:
        case AlertSledovaniOblastiSmazat:
        case AlertSledovaniOblastiVytvorit:
        case AlertSledovaniOblastiDostupny: request.setTag(method.name());
          break;
        default: request.setTag("tag");
      }
      // 60 s timeout with one retry and multiplier 1.0. Volley adds timeout × multiplier before
      // the retry, so the second attempt waits up to 120 s.
      request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
      mQueue.add(request);
    } else {
      // No reply will arrive to close the dialog, so it is closed here.
      DialogHelper.INSTANCE.dismissProgressDialog();
      if (listener != null)
        listener.onVolleyError(new NoConnectionError(), method);
    }


  }

  /**
   * Example: last attempt at 1000 s, now 1002 s, so 2 < 3 and the call is refused; at 1003 s the
   * gap is 3 and the call is allowed.
   */
  private boolean isLoginAllowed() {
    if (lastLoginAttemptTimeInSec == 0) return true;

    int currentTimeInSec = (int) (System.currentTimeMillis() / 1000 );
    int secSinceLastAttempt = currentTimeInSec - lastLoginAttemptTimeInSec;

    if (secSinceLastAttempt >= LOGIN_INTERVAL_SEC) {
      return true;
    }

    Log.w(TAG, "login call not allowed (last attempt " + secSinceLastAttempt
        + " sec. earlier)");
    return false;
  }

  /**
   * Unlike makeRequest, there is no network check or session id. The body gets the ApID field, the
   * tag is the method name, and the retry policy is the same as makeRequest's.
   */
  public void makeTrafficReqeust(JSONObject json, TrafficRequest.TrafficRequestListener listener, final TrafficRequest.TrafficRequestType method) throws JSONException {
    json.put("ApID", "YOUR_TRAFFIC_AP_ID");
    TrafficRequest request = new TrafficRequest(trafficUrl +"/"+ method.getMethodName(), json, listener, method);
    request.setTag(method.name());
    request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
    mQueue.add(request);
  }

  /**
   * Queues a prepared request unchanged, with no network check, throttle, tag or retry policy;
   * onResponse uses it to resend a call.
   */
  public void makeRequest(KJPDARequest kjpdaRequest) {
    mQueue.add(kjpdaRequest);
  }

  /**
   * Cancels only the calls tagged posledniPoziceViceVozidel by makeRequest.
   */
  public void stopAllPositions() {
    mQueue.cancelAll(KJPDARequest.KJPDARequestType.posledniPoziceViceVozidel.name());

  }

  /**
   * The tags here must stay in step with the alert cases of the switch in makeRequest, or those
   * calls can no longer be cancelled.
   */
  public void cancelAllAlertRequests() {
    mQueue.cancelAll(KJPDARequest.KJPDARequestType.AlertAktivitaEditovat.name());
    mQueue.cancelAll(KJPDARequest.KJPDARequestType.AlertOstatniSeznam.name());
    mQueue.cancelAll(KJPDARequest.KJPDARequestType.AlertPrekroceniRychlostiLimitEditovat.name());
    mQueue.cancelAll(KJPDARequest.KJPDARequestType.AlertSOSTlacitkoDetail.name());
    mQueue.cancelAll(KJPDARequest.KJPDARequestType.AlertSOSTlacitkoEditovat.name());
    mQueue.cancelAll(KJPDARequest.KJPDARequestType.AlertSledovaniOblastiEditovat.name());
    mQueue.cancelAll(KJPDARequest.KJPDARequestType.AlertSledovaniOblastiSeznam.name());
    mQueue.cancelAll(KJPDARequest.KJPDARequestType.AlertSledovaniOblastiSmazat.name());
    mQueue.cancelAll(KJPDARequest.KJPDARequestType.AlertSledovaniOblastiVytvorit.name());
    mQueue.cancelAll(KJPDARequest.KJPDARequestType.AlertSledovaniOblastiDostupny.name());
  }

  /**
   * The login goes through makeRequest, so the three-second throttle applies. If a login was sent
   * less than 3 s earlier, this enum's onVolleyError gets loginError, only the dialog is
   * dismissed, and lastRequest is not resent.
   */
  public void reauthenticate(KJPDARequest request) {
      lastRequest = request;
      JSONObject json = new JSONObject();
      try {
        json.put("jmeno", SharedSettingsHelper.INSTANCE.getValueString("userNameSave"));
        json.put("heslo", SharedSettingsHelper.INSTANCE.getValueString("passwordSave"));
        json.put("verze_aplikace", 4);
        json.put("token", SharedSettingsHelper.INSTANCE.getValueString("registration_id"));
        json.put("typ_aplikace", TYP_APLIKACE);
        makeRequest(json, this, KJPDARequest.KJPDARequestType.login);
      } catch (JSONException e) {
        e.printStackTrace();
      }
  }

  @Override
  public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
    switch (type) {
      case login:
        Log.d("FCM", "login response: " + response);
        final CallPrihlaseniResult result = parse(response, CallPrihlaseniResult.class);
        try {
          // The session id is saved before the login result is checked, so it is stored even when
          // the login is refused.
          Utils.saveSessionId(response.getString("SessionID"), KJPda.getApplication());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (PrihlaseniVysledek.get(result.PrihlaseniVysledek) == PrihlaseniVysledek.OK) {
            // repeat the request that needed the new session
            try {
              // The kept body bytes are decoded as UTF-8, and session_id is replaced with the new
              // one. The call is rebuilt with the original URL, listener and type, then queued
              // directly, so it gets no tag or custom retry policy.
              JSONObject body = new JSONObject(new String(lastRequest.getBody(), StandardCharsets.UTF_8));
              body.put("session_id", Utils.getSessionId(KJPda.getApplication()));
              makeRequest(new KJPDARequest(lastRequest.getUrl(), body, lastRequest.getKJPDAListener(), lastRequest.getKJPDARequestType()));
            } catch (JSONException e) {
              onReauthenticateError(type);
            }
            return;
        }
        // Any result other than OK only dismisses the dialog; the original caller's listener is
        // not told.
        onReauthenticateError(type);
    }
  }

  @Override
  public void onReauthenticateError(KJPDARequest.KJPDARequestType type) {
    DialogHelper.INSTANCE.dismissProgressDialog();
  }

  @Override
  public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType type) {
    onReauthenticateError(type);
  }

  /**
   * Streams positions into the provider in batches of 500, so a long route is never held in memory
   * all at once. On a normal end it returns true when any position was inserted. After a broken
   * response it returns whether Status was positive.
   */
  private boolean parseGPSPolohy(Reader httpResponse) throws JSONException, ParseException, IOException {
    int status = 0;
    ArrayList<GPSPoloha> polohy = new ArrayList<>();
    boolean inserted = false;
    JsonReader reader = null;
    try {
      reader = new JsonReader(httpResponse);
      // Lenient mode accepts JSON that strict parsing would reject.
      reader.setLenient(true);
      reader.beginObject();
      while (reader.hasNext()) {

        // Tokens are dispatched by type: "d" opens the wrapper object, whose keys then arrive in
        // this same loop, and any array at this level is read as positions whatever its key.
        JsonToken peek = reader.peek();
        switch (peek) {
          case NAME:
            String name = reader.nextName();
            if (name.equals("d")) {
              reader.beginObject();
            }
            else if (name.equals("Status")) {
              status = reader.nextInt();
            }
            break;
          case BEGIN_ARRAY:
            reader.beginArray();
            while (reader.hasNext()) {
              polohy.add(GPSPoloha.parsePoloha(reader));
              // A full batch of 500 is written to the provider and the list is reused for the next
              // batch.
              if (polohy.size() == 500) {
                PolohyMeta.insertPolohy(KJPda.getResolver(), polohy);
                polohy.clear();
                inserted = true;
              }
            }
            reader.endArray();
            break;
          // Scalar values under other keys are consumed and dropped.
          case STRING: reader.nextString();
            break;
          case NULL: reader.nextNull();
            break;
          default: reader.skipValue();
            break;
        }
      }
      // With a "d" wrapper this closes "d" and leaves the outer brace unread; the reader is closed
      // without checking it.
      reader.endObject();
    } catch (Throwable e) {
      // on a broken response keep what was read so far and report by status
      try {
        if (polohy.size() != 0)
          PolohyMeta.insertPolohy(KJPda.getResolver(), polohy);
      } finally {
        if (reader != null)
          reader.close();
      }
      // Status only counts if it was read before the failure. Example:
      // {"d":{"Status":1,"Polohy":[broken → true; if Status comes after the array or is absent →
      // false.
      return status > 0;
    }
    reader.close();
    // The last partial batch is written here. Example: 1234 positions give two batches of 500 in
    // the loop and 234 here, and the method returns true.
    if (polohy.size() != 0) {
      Log.e("PolohyMeta", "insertPolohy v pohode");
      PolohyMeta.insertPolohy(KJPda.getResolver(), polohy);
      return true;
    }
    Log.e("PolohyMeta", "insertPolohy size 0");
    // Reached when the count is an exact multiple of 500, e.g. 1000 gives true from the loop; zero
    // positions give false.
    return inserted;
  }

  /**
   * Apache socket factory whose two createSocket overrides build sockets from a TLSv1.2 SSLContext
   * rather than the factory that super builds from the truststore.
   */
  class MySSLSocketFactory extends SSLSocketFactory {
    /**
     * This initializer can throw NoSuchAlgorithmException, which is why the constructor declares
     * it.
     */
    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

    @SuppressWarnings({"deprecation", "RedundantThrows"})
    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
      super(truststore);

      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the platform's default CA set; the first trust
      // manager it returns does the real chain check.
      tmf.init((KeyStore) null);
      final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];

      X509TrustManager tm = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        // An empty chain or auth type throws IllegalArgumentException, and auth types other than
        // the four listed are rejected. For those four, the leaf certificate's dates are checked
        // and then the platform trust manager validates the chain; any failure becomes one
        // CertificateException.
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("Certificate is null or empty");
          }
          if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException("Authtype is null or empty");
          }
          if (authType.equalsIgnoreCase("ECDHE_RSA") || authType.equalsIgnoreCase("ECDHE_ECDSA") || authType.equalsIgnoreCase("RSA") || authType.equalsIgnoreCase("ECDSA")) {
            try {
              chain[0].checkValidity();
              defaultTm.checkServerTrusted(chain, authType);
            } catch (Exception e) {
              throw new CertificateException("Certificate not valid or trusted.");
            }
          } else {
            throw new CertificateException( "Certificate is not trust");
          }
        }

        public X509Certificate[] getAcceptedIssuers() {
          return null;
        }
      };

      // No key managers means no client certificate is offered; the null random source lets the
      // JSSE default be used.
      sslContext.init(null, new TrustManager[]{tm}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
      return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
      return sslContext.getSocketFactory().createSocket();
    }
  }

  /**
   * Builds an Apache client with an empty loaded keystore and the custom factory on port 443,
   * plain sockets on port 80, 60 s connect and read timeouts, and a thread-safe connection
   * manager.
   */
  private HttpClient getNewHttpClient() {
    try {
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      trustStore.load(null, null);

      SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
      // Host names are matched by Apache's browser-compatible rules.
      sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
      HttpConnectionParams.setConnectionTimeout(params, 60000);
      HttpConnectionParams.setSoTimeout(params, 60000);

      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", sf, 443));

      ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

      return new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
      // Any setup failure falls back to a default client without the custom factory or the
      // timeouts.
      return new DefaultHttpClient();
    }
  }

  /**
   * Blocks on the POST. A failed POST gives a null Reader; the JsonReader constructor then throws
   * inside parseGPSPolohy, whose catch returns false.
   */
  public boolean getGPSBody(JSONObject json)  {
    Reader response;
    try {
      response = getHttpResponse(json, "bodytrasy");
      return parseGPSPolohy(response);
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    } catch (IOException e) {
      Log.e(TAG, "getPosledniTrasa: ", e);
    }
    return false;
  }
  /**
   * Returns Status from the reply, or null if the POST failed, Status was absent, or parsing
   * threw.
   */
  public Integer priraditRidiceUcelTypTrasy(JSONObject json)  {
    Reader response;
    try {
      response = getHttpResponse(json, "PriraditRidiceUcelTypTrasy");
      return parseStatus(response);
    } catch(Exception e) {
      Log.e(TAG, "priraditRidiceUcelTypTrasy", e);
    }
    return null;
  }
  /**
   * Same handling as priraditRidiceUcelTypTrasy, for the PriraditRidice call.
   */
  public Integer priraditRidice(JSONObject json)  {
    Reader response;
    try {
      response = getHttpResponse(json, "PriraditRidice");
      return parseStatus(response);
    } catch(Exception e) {
      Log.e(TAG, "priraditRidice", e);
    }
    return null;
  }
  /**
   * Same handling as priraditRidiceUcelTypTrasy, for the nahrajfoto call.
   */
  public Integer nahrajfoto(JSONObject json)  {
    Reader response;
    try {
      response = getHttpResponse(json, "nahrajfoto");
      return parseStatus(response);
    } catch(Exception e) {
      Log.e(TAG, "nahrajfoto", e);
    }
    return null;
  }

  /**
   * Steps into "d" and returns the last Status seen; {"d":{"Status":0}} gives 0. A null Reader or
   * a missing key gives null.
   */
  private Integer parseStatus(Reader response) throws IOException {
    if (response == null)
      return null;
    Integer status = null;
    JsonReader reader = new JsonReader(response);
    reader.setLenient(true);
    try {
      reader.beginObject();
      while (reader.hasNext()) {
        // A value token where a name is expected maps to "", so the default case skips it instead
        // of nextName throwing.
        String name = reader.peek() == JsonToken.NAME ? reader.nextName() :"";
        switch (name) {
          case "d":
            reader.beginObject();
            break;
          case "Status":
            status = reader.nextInt();
            break;
          default:
            reader.skipValue();
            break;
        }
      }
      reader.endObject();
    } finally {
      reader.close();
    }
    return status;
  }

  /**
   * Only IOException is caught. Type mismatches, which JsonReader reports as IllegalStateException
   * or NumberFormatException, reach the caller.
   */
  public Trasa getPosledniTrasa(JSONObject json, boolean parsePolohy) {
    Reader response;
    try {
      response = getHttpResponse(json, "poslednitrasa");
      return parsePosledniTrasa(response, parsePolohy);
    } catch (IOException e) {
      Log.e(TAG, "getPosledniTrasa: ", e);
    }
    return null;
  }

  /**
   * Any failure is logged and gives null, the same as a non-zero Status.
   */
  public ArrayList<StylJizdy> getStylJizdyTrasy(JSONObject json) {
    Reader response = null;
    ArrayList<StylJizdy> styljizdytrasy = null;
    try {
      response = getHttpResponse(json, "styljizdytrasy");
      styljizdytrasy = parseStylJizdyTrasy(response);
    }catch (Exception e) {
      Log.e(TAG, "getStylJizdyTrasy", e);
    }
    return styljizdytrasy;
  }

  /**
   * Neither "d" nor "Trasa" is closed when entered, so the keys of the wrapper and of the route
   * arrive in one flat loop. Status and the route fields are matched by name, whatever their
   * nesting level.
   */
  private Trasa parsePosledniTrasa(Reader httpResponse, boolean parsePolohy) throws IOException {
    if (httpResponse == null)
      return null;

    int status = 0;
    Trasa trasa = new Trasa();
    JsonReader reader = null;
    try {


      reader = new JsonReader(httpResponse);
      reader.setLenient(true);
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("d")) {
          reader.beginObject();
        } else if (name.equals("Trasa")) {
          // A null route makes the result null even when Status is 0.
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            trasa = null;
          } else
            reader.beginObject();
        } else if (name.equals("Status")) {
          status = reader.nextInt();
        } else if (name.equals("ID")) {
          trasa.ID = reader.nextInt();
        } else if (name.equals("Vyjezd")) {
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
          } else trasa.Vyjezd = reader.nextString();
        } else if (name.equals("MaxRychlost")) {
          trasa.MaxRychlost = reader.nextInt();
        } else if (name.equals("IdentifikaceRidice")) {
          try {
            // A missing mapping or a non-integer value leaves the field null instead of failing
            // the whole route.
            trasa.IdentifikaceRidice = Trasa.IdentifikaceRidiceEnum.get(reader.nextInt());
          } catch (Exception e) {
            trasa.IdentifikaceRidice = null;
          }
        } else if (name.equals("Prijezd")) {
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
          } else trasa.Prijezd = reader.nextString();
        } else if (name.equals("MistoVyjezdu")) {
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
          } else trasa.MistoVyjezdu = reader.nextString();
        } else if (name.equals("MistoPrijezdu")) {
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
          } else trasa.MistoPrijezdu = reader.nextString();
        } else if (name.equals("Ridic")) {
          trasa.Ridic = reader.nextString();
        } else if (name.equals("RidicID")) {
          trasa.RidicID = reader.nextString();
        } else if (name.equals("DelkaSoukroma")) {
          trasa.DelkaSoukroma = reader.nextDouble();
        } else if (name.equals("DelkaFiremni")) {
          trasa.DelkaFiremni = reader.nextDouble();
        } else if (name.equals("Soukroma")) {
          trasa.Soukroma = reader.nextBoolean();
        } else if (name.equals("Zakazky")) {
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
          } else trasa.Zakazky = reader.nextString();
        } else if (name.equals("Ucel")) {
          trasa.Ucel = reader.nextString();
        } else if (name.equals("Poznamka")) {
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
          } else trasa.Poznamka = reader.nextString();
        } else if (name.equals("Ukoncena")) {
          trasa.Ukoncena = reader.nextBoolean();
        } else if (name.equals("Polohy") && parsePolohy) {
          trasa.parsePolohy(reader);
        } else reader.skipValue();
      }
      reader.endObject();
    } finally {
      if (reader != null)
        reader.close();
    }
    // A reply with no Status key also counts as 0, so the route is returned.
    if (status == 0)
      return trasa;
    return null;
  }

  private ArrayList<StylJizdy> parseStylJizdyTrasy(Reader httpResponse) throws IOException {
    if (httpResponse == null)
      return null;

    // Starting at -1 means a reply without Status returns null, unlike parsePosledniTrasa.
    int status = -1;
    ArrayList<StylJizdy> styljizdy = new ArrayList<>();
    JsonReader reader = new JsonReader(httpResponse);
    reader.setLenient(true);
    try {
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.peek() == JsonToken.NAME ? reader.nextName() : "";
        switch (name) {
          case "d":
            reader.beginObject();
            break;
          case "Status":
            status = reader.nextInt();
            break;
          case "StylJizdy":
            reader.beginArray();
            while (reader.hasNext()) {
              // Entries without both coordinates come back null and are dropped.
              StylJizdy jizda = parseStylJizdy(reader);
              if (jizda != null)
                styljizdy.add(jizda);
            }
            reader.endArray();
            break;
          default:
            reader.skipValue();
            break;
        }
      }
      reader.endObject();
    } finally {
      reader.close();
    }
    if (status == 0)
      return styljizdy;
    return null;
  }

  private StylJizdy parseStylJizdy(JsonReader reader) throws IOException {

    // Each field goes through an xOrNull helper, so a JSON null or a wrong type leaves that field
    // null.
    StylJizdy styly = new StylJizdy();
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.peek() == JsonToken.NAME ? reader.nextName() : "";
      switch (name) {
        case "Cas":
          styly.Cas = stringOrNull(reader);
          break;
        case "Smer":
          styly.Smer = StylJizdy.AkceleraceSmerTyp.getFromInt(intOrNull(reader));
          break;
        case "Uhel":
          styly.Uhel = intOrNull(reader);
          break;
        case "HodnotaMax":
          styly.HodnotaMax = intOrNull(reader);
          break;
        case "SirkaWGS":
          styly.SirkaWGS = doubleOrNull(reader);
          break;
        case "DelkaWGS":
          styly.DelkaWGS = doubleOrNull(reader);
          break;
        case "NazevMista":
          styly.NazevMista = stringOrNull(reader);
          break;
        case "Pocatek":
          styly.Pocatek = booleanOrNull(reader);
          break;
        default:
          reader.skipValue();
          break;
      }
    }
    reader.endObject();
    // An event without both coordinates is rejected, so every item in the list has a position.
    if (styly.DelkaWGS == null || styly.SirkaWGS == null)
      return null;
    return styly;
  }


  /**
   * On a mismatch the token is left unread. The caller's loop then meets it where a name is
   * expected, maps it to "" and skips it.
   */
  private String stringOrNull(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.STRING)
      return reader.nextString();
    return null;
  }

  private Integer intOrNull(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NUMBER)
      return reader.nextInt();
    return null;
  }

  private Double doubleOrNull(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NUMBER)
      return reader.nextDouble();
    return null;
  }

  private Boolean booleanOrNull(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.BOOLEAN)
      return reader.nextBoolean();
    return null;
  }




  /**
   * The POST is blocking. Any exception gives null, and the caller's json gains a session_id.
   */
  private Reader getHttpResponse(JSONObject json, String request) {
    HttpClient client = null;
    try {
      HttpPost post = new HttpPost(url + "/"+ request);
      client = getNewHttpClient();
      post.addHeader("Content-Type", "application/json");
      json.put("session_id", Utils.getSessionId(KJPda.getApplication()));
      // The JSON is encoded to UTF-8 bytes and each byte becomes one ISO-8859-1 char.
      // StringEntity's default charset writes each char back as that byte, so "č" goes out as its
      // two UTF-8 bytes.
      StringEntity stringEntity = new StringEntity(new String(json.toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
      post.setEntity(stringEntity);
      HttpResponse response = client.execute(post);
      // The whole body is read into a String here because the finally block shuts down the
      // connection manager before the caller parses it.
      String httpResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
      return new StringReader(httpResponse);
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      if (client != null)
        client.getConnectionManager().shutdown();
    }
    return null;
  }


  /**
   * True only if a network of type WIFI or MOBILE reports connected; other types do not count, and
   * a null context gives false.
   */
  public static boolean isNetworkAvailable(final Context context) {
    if (context == null) {
      return false;
    }
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] infoAvailableNetworks = connectivityManager.getAllNetworkInfo();
    boolean is3G = false;
    boolean isWifi = false;

    for (NetworkInfo ni : infoAvailableNetworks) {
      if (ni.getTypeName().equalsIgnoreCase("WIFI"))
        if (ni.isConnected())
          isWifi = true;
      if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
        if (ni.isConnected())
          is3G = true;
    }
    return isWifi || is3G;
  }

}
