/*
 * Sends HTTP requests to the backend web services and turns each outcome into a result or one of
 * the application's exceptions. Subclasses supply run() and call the protected execute methods
 * with a URL from the constants here. internalGWTAuthExecute posts a form, internalGWTGetExecute
 * and internalGWTPostExecute unwrap the JSON "response" envelope and retry once with an encrypted
 * user id, and internalExecute returns the raw body. Every URL first goes through serverUrl, and
 * requests share cookies through the process-wide CookieManager that maybeSetCookieManager
 * installs. A caught failure can be stored with setError and queried afterwards through the
 * has...Exception methods.
 */
package dorlaren.mobile.tds.backend.services;

import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.MyApp;
import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.HTTPForbiddenAccessException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.remote.PasswordExpiredException;
import dorlaren.mobile.tds.backend.remote.ServerConnectionException;

/**
 * 
 * 
 * This class is used as the base class for our web server communication.
 * 
 * This layer performs common tasks like connecting to the webservices and
 * mapping failures to the application's exceptions.
 * 
 */
public abstract class ExceptionHandlingRemoteDataService implements Runnable {
	/**
	 * Static so that one cookie store serves every instance in the process; it stays null until
	 * maybeSetCookieManager runs.
	 */
	private static CookieManager cookieManager;

	/**
	 * The system property tds.server (for example http://127.0.0.1:8080) replaces scheme and host
	 * of every request URL, so the app can be pointed at another server. Unset, URLs stay as built.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("tds.server");
		// The pattern matches a lowercase scheme, "://" and the host with any port, up to the
		// first slash, and only the first match is replaced; a path like "/tds-map/homeview.do" is
		// kept. Because replaceFirst reads the replacement as a regex replacement, a '$' or '\' in
		// the property would be treated specially.
		return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
	}

	/**
	 * HttpURLConnection sends and stores cookies through the default CookieHandler, so requests
	 * after a login carry the session cookie only once this has run. The null check installs the
	 * manager once and keeps the cookies already stored.
	 */
	public static void maybeSetCookieManager(){ 
	// Set a default cookie manager so we don't  need to worry about 
    //saving cookies manually
	    if (cookieManager == null) {
	    	cookieManager = new CookieManager();
	    	CookieHandler.setDefault(cookieManager);
	    } 
	}
    
	/**
	 * Holds the last failure passed to setError; null means no failure is recorded. Every has...
	 * query below reads it.
	 */
	private Throwable error = null;
	/**
	 * Used only by networkIsConnected to reach the connectivity service.
	 */
	private final Context context;
	

    /**
     * Milliseconds: 15 s to connect and 30 s per read. Each retry opens a new connection with the
     * same limits, so a call with retries can wait several times as long.
     */
    protected static final int SERVER_CONNECT_TIMEOUT = 15000;
    protected static final int SERVER_READ_TIMEOUT = 30000;

    // TDS base urls
    protected final static String TDSWSWEBAPP_WEBSERVICES_BASE_URL = "https://services.fleetportal.example/tds-ws-webapp";
    protected final static String TDSMAP_WEBSERVICES_BASE_URL = "https://services.fleetportal.example/tds-map";
    protected final static String TDS_VIDEO_WEBSERVICES_BASE_URL = "https://services.fleetportal.example/vidmgr";

    /**
     * Shared Webservices
     */
    
    // Asset group list URI
    protected final static String ASSET_GROUPS_URI = TDSWSWEBAPP_WEBSERVICES_BASE_URL + "/gwt/assetGroupsList";
    
    // Common methods
    protected final static String COMPANYLOCATIONS_URI = TDSWSWEBAPP_WEBSERVICES_BASE_URL + "/gwt-portal/getCompanyLocationSelectionTreeMenu"; 
    protected final static String AUTH_URI = TDSWSWEBAPP_WEBSERVICES_BASE_URL + "/gwt-portal/authenticationEntry";
    protected final static String CHANGE_LOCATION_URI = TDSWSWEBAPP_WEBSERVICES_BASE_URL + "/gwt/changeLocation";
    
    // Alert 
    protected final static String ALERT_URI = TDSWSWEBAPP_WEBSERVICES_BASE_URL + "/gwt-portal/alert";
    protected final static String UPDATE_ALERT_URI = TDSWSWEBAPP_WEBSERVICES_BASE_URL + "/gwt/alert";
    
    // Messages
    protected final static String MESSAGE_THREADS_URI = TDSMAP_WEBSERVICES_BASE_URL + "/messageThreads.do";
    protected final static String MESSAGE_HISTORY_URI = TDSMAP_WEBSERVICES_BASE_URL + "/messageThreadHistory.do";
    // Message send uri
    protected final static String SEND_MESSAGE_URI = TDSWSWEBAPP_WEBSERVICES_BASE_URL + "/gwt/sendTextMessages";
    
    // Main View Urls
    protected final static String MAP_HOME_VIEW_URI = TDSMAP_WEBSERVICES_BASE_URL + "/homeview.do";
    protected final static String MAP_ASSET_MONITORING_SUMMARY_URI = TDSMAP_WEBSERVICES_BASE_URL + "/alertmonitorsummary.do";
    protected final static String MAP_GEOAREA_LIST_URI = TDSMAP_WEBSERVICES_BASE_URL + "/geoarealistJSON.do";
    protected final static String MAP_ASSET_HISTORY_LIST_URI = TDSMAP_WEBSERVICES_BASE_URL + "/historydata.do";  
    protected final static String MAP_CURRENT_COORDS_URI = TDSMAP_WEBSERVICES_BASE_URL + "/mobilecurrentcoordinates.do";

    // Engine stats Webservices
    protected final static String ENGINE_STATISTICS_REPORT_URI = TDSWSWEBAPP_WEBSERVICES_BASE_URL + "/gwt-portal/engineStatsReport";
    
    // Reset Password Webservices
    protected final static String RESET_PASSWORD_URI = TDSWSWEBAPP_WEBSERVICES_BASE_URL + "/gwt-portal/resetPassword";
    
    // Does User have capabilities
    protected final static String HAS_CAPABILITIES_URI = TDSWSWEBAPP_WEBSERVICES_BASE_URL + "/hasCapabilities";    
    
    
    // Asset video view availability methods
    protected final static String ASSET_VIDEO_AVAILABILITY_URI = TDSMAP_WEBSERVICES_BASE_URL + "/ws/videoAssetListWithVideoStats";
    protected final static String ASSET_VIDEO_AVAILABILITY_FOR_DATE_URI = TDSMAP_WEBSERVICES_BASE_URL + "/ws/videoAssetListForDateWithVideoStats";

    protected final static String VIDEO_ASSET_LIST_URI = TDS_VIDEO_WEBSERVICES_BASE_URL + "/ws/videoAssetList";
    protected final static String VIDEO_VIEWING_REQUEST_URI = TDS_VIDEO_WEBSERVICES_BASE_URL + "/gwt-portal/videoViewingRequest";
    
    /**
     * Exception Codes
     */
    public final static int PASSWORD_EXPIRED_EXCEPTION = 54;
    public final static int AUTHORIZATION_EXCEPTION = 55;
    public final static int NO_NETWORK_EXCEPTION = 56;
    public final static int SERVER_CONNECTION_EXCEPTION = 57;    
    public final static int FATAL_EXCEPTION = 58;

    
    /**
     * 
     * @return true if there is an error other than a server connection exception
     */
    public boolean hasFatalException() {
    	// True for any stored error that is not a ServerConnectionException, including the
    	// forbidden, no-network and password-expired cases tested below.
    	return error != null && !(error instanceof ServerConnectionException);
    }
    
    /**
     * 
     * @return true if the server refused access
     */
    public boolean hasAuthorizationException(){
    	return error != null && (error instanceof HTTPForbiddenAccessException);
    }
    
    /**
     * 
     * @return true if there is no network active
     */
    public boolean hasNetworkNotConnectedException(){
    	return error != null && (error instanceof NetworkNotConnectedException);
    }
    
    /**
     * 
     * @return true if password has expired
     */
    public boolean hasPasswordExpiredException(){
    	return error != null && (error instanceof PasswordExpiredException);
    }

    
    
	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}
	
	
	/** 
	 * @param context
	 * 		context used to check the network connectivity
	 */
	public ExceptionHandlingRemoteDataService(Context context){
		this.context = context;
	}

	
    /**
     * 
     * @return true if network connection is active
     */
    protected boolean networkIsConnected(){
    	
        // Asks the system connectivity service for the current default network.
        ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so null counts as
        // not connected.
        boolean isConnected = activeNetwork != null &&
                              activeNetwork.isConnected();
        
        return isConnected;
    }

    /**
     * Posts the form parameters to the web service and returns the data object of the
     * GWT response. Connection failures are mapped to the application's exceptions.
     * 
     * @param url
     * @return data object of the GWT response
     * @throws HTTPForbiddenAccessException
     * @throws FatalException
     * @throws ServerConnectionException
     * @throws PasswordExpiredException
     */
    protected Object internalGWTAuthExecute(String url, Map<String, String> postDataParams ) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException, PasswordExpiredException { 
    	// Flow: post the form body, require HTTP 200, read the body, then parse
    	// {"response":{"status":..,"data":{..}}}. Status 0 returns the "data" object, -100 throws
    	// PasswordExpiredException and any other status throws HTTPForbiddenAccessException.
    	URL u;
		Object responseObject = null;
		 BufferedWriter writer = null;
		 OutputStream os=null;
		 HttpURLConnection urlConnection = null;
		 String responseBodyString;
		 
    	 try {
		   // A URL the parser rejects raises MalformedURLException, which the first catch maps to
		   // FatalException.
		   u = new URL(serverUrl(url));
		   urlConnection = (HttpURLConnection) u.openConnection() ;

		    urlConnection.setReadTimeout( SERVER_READ_TIMEOUT );
		    urlConnection.setConnectTimeout(SERVER_CONNECT_TIMEOUT);
		    // The body is form-encoded key=value pairs, built by getPostDataString.
		    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		    urlConnection.setRequestMethod("POST");
		    urlConnection.setDoInput(true);
		    urlConnection.setDoOutput(true);

		
		       os = urlConnection.getOutputStream();
		        writer = new BufferedWriter(
		                new OutputStreamWriter(os, StandardCharsets.UTF_8));
		        writer.write(getPostDataString(postDataParams));

		        writer.flush();
		        // Closing the writer also closes os, so the later os.close calls find it already
		        // closed.
		        writer.close();
		        os.close();
		        
		    // Asking for the response code finishes sending the request and reads the status line.
		    int statusCode = urlConnection.getResponseCode();

			if(statusCode != HttpURLConnection.HTTP_OK){
				// This exception is caught by the catch-all below and wrapped in a new
				// ServerConnectionException.
				throw new ServerConnectionException("Bad Status code returned from server, code = " + statusCode);
			}

			
			responseBodyString = getConnectionResponseBodyAsString(urlConnection);

		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new FatalException(e);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new ServerConnectionException(e);
		} finally{
			if(urlConnection != null){
				// Runs on success and on failure, so the connection is released before the body is
				// parsed.
				urlConnection.disconnect();
			}
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		} 
					
		if (responseBodyString == null) {
			throw new HTTPForbiddenAccessException();
		}

		
		try {
			// A missing "response", "status" or "data" key, or a body that is not JSON, throws
			// JSONException, which becomes a FatalException.
			JSONObject obj=new JSONObject(responseBodyString);
			JSONObject gwtResponse = obj.getJSONObject("response");
			
			int status = gwtResponse.getInt("status");
			
			if(status != 0){
				
				// -100 is the one status the code maps to an expired password.
				if(status == -100){
					throw new PasswordExpiredException();
				}else{
					throw new HTTPForbiddenAccessException();
				}
			}
			// Returned as Object, so callers cast it to JSONObject.
			responseObject = gwtResponse.getJSONObject("data");
			
		} catch (JSONException e) {
			throw new FatalException(e);
		}

		return responseObject;
    }
    
    
    /**
     * Joins the entries as key=value pairs separated by '&', each part UTF-8 URL-encoded. Example:
     * {"user":"a b","pw":"x&y"} gives "user=a+b&pw=x%26y", in the map's iteration order. An empty
     * map gives an empty string.
     */
    private String getPostDataString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // The flag puts '&' before every pair but the first, so there is no leading or trailing
        // separator.
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
    
    
    

    /**
     * Requests the web service with GET and wraps the GWT response. When the server asks
     * for a login the request is repeated with the encrypted user id.
     * 
     * @param url
     * @return the GWT response
     * @throws HTTPForbiddenAccessException
     * @throws FatalException
     * @throws ServerConnectionException
     */
    protected GWTServerResponse internalGWTGetExecute(String url, String userid, boolean isArrary, boolean urlHasParm) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException { 
    	// Up to three requests: the first, one retry when the body contains "isc_loginRequired",
    	// and one more when the parsed status is -401. Each retry is built from origUrl, so
    	// encryptedUserid is appended once. isArrary picks whether "data" is read as an array or
    	// an object.
    	URL u;
		String responseBody;
		GWTServerResponse gwtResponse;
		HttpURLConnection urlConnection = null;
		// Keeps the caller's URL so that each retry appends the user id to the base URL and not to
		// a URL that already carries it.
		String origUrl = url;
    	 try {
			 u = new URL(serverUrl(url));
			urlConnection = (HttpURLConnection) u.openConnection() ;

			 urlConnection.setReadTimeout( SERVER_READ_TIMEOUT );
			urlConnection.setConnectTimeout(SERVER_CONNECT_TIMEOUT);

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();
			
			int statusCode = urlConnection.getResponseCode();

			// A non-200 status on the first request counts as a connection problem, while a
			// non-200 on a retry below becomes a FatalException.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new ServerConnectionException("Bad Status code returned from server, code = " + statusCode);
			}
			responseBody = getConnectionResponseBodyAsString(urlConnection);

			
			// The server can answer 200 with a login page instead of JSON. This substring test
			// detects that before any parsing.
			if(responseBody != null && responseBody.contains("isc_loginRequired")){
				// Retry with the encrypted user id
				
				if(userid == null){
					throw new HTTPForbiddenAccessException();
				}
				
				// The user id is appended as given, not URL-encoded, so it must already be
				// URL-safe. Example: origUrl ".../historydata.do?assetId=7", urlHasParm true and
				// userid "abc" give ".../historydata.do?assetId=7&encryptedUserid=abc".
				if(urlHasParm){
					url = origUrl + "&" + "encryptedUserid=" + userid;
				}else{
					url = origUrl + "?" + "encryptedUserid=" + userid;
				}

				u = new URL(serverUrl(url));
				urlConnection = (HttpURLConnection) u.openConnection() ;

				urlConnection.setReadTimeout( SERVER_READ_TIMEOUT );
				urlConnection.setConnectTimeout(SERVER_CONNECT_TIMEOUT);

				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();
			
				statusCode = urlConnection.getResponseCode();

				if(statusCode != HttpURLConnection.HTTP_OK){
					throw new FatalException(new RuntimeException("Bad Status code returned from server, code = " + statusCode));
				}
				
				responseBody = getConnectionResponseBodyAsString(urlConnection);

			}
			
			
		
    		if (responseBody != null) {
					
    			
    			try {
					// A missing key, a body that is not JSON, or a "data" of the wrong kind for
					// isArrary throws JSONException, which the catch below turns into a
					// FatalException.
					JSONObject obj=new JSONObject(responseBody);
					JSONObject gwt = obj.getJSONObject("response");
					
					int status = gwt.getInt("status");
					
					if(status != 0){

						// Only -401 leads to a retry; every other non-zero status fails at once.
						if(status == -401){
							// Invalid login, retry with the encrypted user id
							
								if(userid == null){
									throw new HTTPForbiddenAccessException();
								}	
								
								if(urlHasParm){
									url = origUrl + "&" + "encryptedUserid=" + userid;
								}else{
									url = origUrl + "?" + "encryptedUserid=" + userid;
								}
	
								u = new URL(serverUrl(url));
								urlConnection = (HttpURLConnection) u.openConnection() ;
	
							 urlConnection.setReadTimeout( SERVER_READ_TIMEOUT );
							urlConnection.setConnectTimeout(SERVER_CONNECT_TIMEOUT);
	
							urlConnection.setRequestMethod("GET");
							urlConnection.setDoInput(true);
							urlConnection.connect();
							
							statusCode = urlConnection.getResponseCode();
	
							if(statusCode != HttpURLConnection.HTTP_OK){
								throw new FatalException(new RuntimeException("Bad Status code returned from server, code = " + statusCode));
							}
							
							responseBody = getConnectionResponseBodyAsString(urlConnection);
							
							obj=new JSONObject(responseBody);
							gwt = obj.getJSONObject("response");
							status = gwt.getInt("status");
							// After the retry, 0 succeeds, a second -401 means the user id was
							// refused too, and anything else is fatal.
							if(status == 0){
									gwtResponse=new GWTServerResponse();
									gwtResponse.setStatus(status);
									gwtResponse.setMessage(gwt.getString("message"));
									// org.json's getString turns a JSON null into the text "null",
									// so this maps it back to a Java null. A real message of
									// "null" is mapped the same way.
									if(gwtResponse.getMessage().equals("null")){
										gwtResponse.setMessage(null);
									}
									if(isArrary){
										gwtResponse.setResponseObject(gwt.getJSONArray("data"));
									}else{
										gwtResponse.setResponseObject(gwt.getJSONObject("data"));
									}	
							}else if(status == -401){     
								throw new HTTPForbiddenAccessException();
							}else{
								throw new FatalException(new RuntimeException("Bad Status from web service. Status = " + status));
							}
							
						}else{
						throw new FatalException(new RuntimeException("Bad Status from web service. Status = " + status));
						}
						
					}else{

						// Status 0 on the first parsed response: wrap status, message and data
						// without a retry.
						gwtResponse=new GWTServerResponse();
						gwtResponse.setStatus(status);
						gwtResponse.setMessage(gwt.getString("message"));
						if(gwtResponse.getMessage().equals("null")){
							gwtResponse.setMessage(null);
						}
						
						if(isArrary){
							gwtResponse.setResponseObject(gwt.getJSONArray("data"));
						}else{
							gwtResponse.setResponseObject(gwt.getJSONObject("data"));
						}	

					}
					
				} catch (JSONException e) {
					throw new FatalException(e);
				}
				
			} else {
				throw new FatalException(new RuntimeException("Empty response web service. Service = " + url ));
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			// MalformedURLException is a subclass of IOException, so it has to be caught first to
			// map to FatalException. HTTPForbiddenAccessException and FatalException thrown in the
			// try are not caught here and reach the caller unchanged.
			throw new FatalException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServerConnectionException(e);
		} finally{
			if(urlConnection != null){
				// Disconnects whichever connection the variable holds at the end, on every exit
				// path.
				urlConnection.disconnect();
			}
		}
		

		return gwtResponse;


    }
    
    
    
    
    /**
     * Same envelope handling as internalGWTGetExecute, but the payload is posted as JSON through
     * Jackson, and only a parsed status of -401 triggers the single retry with the encrypted user
     * id. A non-200 on the first request throws ServerConnectionException; on the retry it throws
     * FatalException.
     */
    protected GWTServerResponse internalGWTPostExecute(String url, String userid, boolean isArrary, boolean urlHasParm, Object payload) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException { 
    	URL u;
		String responseBody;
		GWTServerResponse gwtResponse;
		OutputStream os=null;
		HttpURLConnection urlConnection=null;
		String origUrl = url;
		// The URL is parsed before any connection opens, so a malformed URL fails as a
		// FatalException without touching the network.
		try {
			u = new URL(serverUrl(url));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new FatalException(e);
		} 
		
    	 try {
			urlConnection = (HttpURLConnection) u.openConnection() ;

			 urlConnection.setReadTimeout( SERVER_READ_TIMEOUT );
			urlConnection.setConnectTimeout(SERVER_CONNECT_TIMEOUT);

		    urlConnection.setRequestProperty("Content-Type", "application/json");

		    urlConnection.setRequestMethod("POST");
		    urlConnection.setDoInput(true);
		    urlConnection.setDoOutput(true);

			os = urlConnection.getOutputStream();
			ObjectMapper mapper = new ObjectMapper();
			// Jackson serialises payload straight into the request body. Its processing exceptions
			// extend IOException and so end up as ServerConnectionException.
			mapper.writeValue(os, payload);
			os.flush();
			os.close();

			int statusCode = urlConnection.getResponseCode();
			
			
			if(statusCode != HttpURLConnection.HTTP_OK){
				throw new ServerConnectionException("Bad Status code returned from server, code = " + statusCode);
			}

			JSONObject obj;
			JSONObject gwt;
			responseBody = getConnectionResponseBodyAsString(urlConnection);

			try {
				obj=new JSONObject(responseBody);
				gwt = obj.getJSONObject("response");
				int status = gwt.getInt("status");
				
				if(status != 0){
					
					// The retry serialises the same payload again with the same mapper, so the
					// payload must produce the same JSON both times.
					if(status == -401){
						
						// Invalid login, retry with the encrypted user id
						if(userid == null){
							throw new HTTPForbiddenAccessException();
						}	
						          
						if(urlHasParm){
							url = origUrl + "&" + "encryptedUserid=" + userid;
						}else{
							url = origUrl + "?" + "encryptedUserid=" + userid;
						}

						// Built from origUrl, so the user id parameter is added once. urlHasParm
						// chooses '&' or '?' as in the GET variant.
						u = new URL(serverUrl(url));
						urlConnection = (HttpURLConnection) u.openConnection() ;
					
					 urlConnection.setReadTimeout( SERVER_READ_TIMEOUT );
					urlConnection.setConnectTimeout(SERVER_CONNECT_TIMEOUT);

				    urlConnection.setRequestProperty("Content-Type", "application/json");

				    urlConnection.setRequestMethod("POST");
				    urlConnection.setDoInput(true);
				    urlConnection.setDoOutput(true);

					os = urlConnection.getOutputStream();
					mapper.writeValue(os, payload);
					os.flush();
					os.close();

					statusCode = urlConnection.getResponseCode();

					if(statusCode != HttpURLConnection.HTTP_OK){
						throw new FatalException(new RuntimeException("Bad Status code returned from server, code = " + statusCode));
					}
					
					responseBody = getConnectionResponseBodyAsString(urlConnection);

						obj=new JSONObject(responseBody);
						gwt = obj.getJSONObject("response");
						status = gwt.getInt("status");
						if(status == 0){
							
								gwtResponse=new GWTServerResponse();
								gwtResponse.setStatus(status);
								gwtResponse.setMessage(gwt.getString("message"));
								if(gwtResponse.getMessage().equals("null")){
									gwtResponse.setMessage(null);
								}
								if(isArrary){
									gwtResponse.setResponseObject(gwt.getJSONArray("data"));
								}else{
									gwtResponse.setResponseObject(gwt.getJSONObject("data"));
								}	
						}else if(status == -401){
							throw new HTTPForbiddenAccessException();
						}else{
							throw new FatalException(new RuntimeException("Bad Status from web service. Status = " + status));
						}
						
					}else{
						// Any non-zero status other than -401 on the first response fails without
						// a retry.
						throw new FatalException(new RuntimeException("Bad Status from web service. Status = " + status));
					}
				
				}else{
					gwtResponse=new GWTServerResponse();
					gwtResponse.setStatus(status);
					gwtResponse.setMessage(gwt.getString("message"));
					if(gwtResponse.getMessage().equals("null")){
						gwtResponse.setMessage(null);
					}
					if(isArrary){
						gwtResponse.setResponseObject(gwt.getJSONArray("data"));
					}else{
						gwtResponse.setResponseObject(gwt.getJSONObject("data"));
					}
						
					
				}
				
			} catch (JSONException e) {
				throw new FatalException(e);
			}
			
			
			return gwtResponse;

		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new FatalException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServerConnectionException(e);
		}finally{
			if(urlConnection != null){
				urlConnection.disconnect();
			}
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}

    }
    
    

    /**
     * Requests the web service with GET and returns the response body. On HTTP 403 the
     * request is repeated with the encrypted user id.
     * 
     * @param url
     * @return the response body
     * @throws HTTPForbiddenAccessException
     * @throws FatalException
     * @throws ServerConnectionException
     */
    protected String internalExecute(String url, String userid) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException {

		// Returns the raw body without any JSON handling. A 403 triggers one retry with the user
		// id; any other non-200 throws ServerConnectionException.
		String response = "";
		HttpURLConnection urlConnection=null;
        
		try {
			URL u = new URL(serverUrl(url));
			urlConnection = (HttpURLConnection) u.openConnection() ;

			urlConnection.setReadTimeout( SERVER_READ_TIMEOUT );
			urlConnection.setConnectTimeout(SERVER_CONNECT_TIMEOUT);

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();
			
			int statusCode = urlConnection.getResponseCode();
			if(statusCode != HttpURLConnection.HTTP_OK){
				// Only 403 is retried. On the retry a second 403 throws
				// HTTPForbiddenAccessException, another non-200 throws ServerConnectionException,
				// and 200 returns the body.
				if(statusCode == HttpURLConnection.HTTP_FORBIDDEN){
					// Retry with the encrypted user id
					urlConnection.disconnect();
						// Always joined with '&', so the URL passed in must already hold a query
						// string. Example: ".../hasCapabilities?cap=x" becomes
						// ".../hasCapabilities?cap=x&encryptedUserid=<userid>".
						url = url + "&" + "encryptedUserid=" + userid;
					

					u = new URL(serverUrl(url));
					urlConnection = (HttpURLConnection) u.openConnection() ;

					urlConnection.setReadTimeout( SERVER_READ_TIMEOUT );
					urlConnection.setConnectTimeout(SERVER_CONNECT_TIMEOUT);

					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.connect();
					
					statusCode = urlConnection.getResponseCode();

					if(statusCode == HttpURLConnection.HTTP_FORBIDDEN){
						throw new HTTPForbiddenAccessException();
					}else if(statusCode != HttpURLConnection.HTTP_OK){
						throw new ServerConnectionException(new RuntimeException("Bad Status code returned from server, code = " + statusCode));
					}else{

						response = getConnectionResponseBodyAsString(urlConnection);
					}
				}else{
				// Non-200 statuses other than 403 are not retried.
				throw new ServerConnectionException("Bad Status code returned from server, code = " + statusCode);
				}
			}else{
				response = getConnectionResponseBodyAsString(urlConnection);
			}
			
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new FatalException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServerConnectionException(e);
		} finally {
			if(urlConnection != null){
				urlConnection.disconnect();
			}
		}

		
		return response;
    }

    
    
    /**
     * Reads the whole body into one string. readLine drops line terminators, so "{\n\"a\":1\n}"
     * becomes "{\"a\":1}"; for JSON this is harmless because newlines between tokens are only
     * whitespace. The result is never null and is empty for an empty body.
     */
    private String getConnectionResponseBodyAsString(HttpURLConnection connection) throws IllegalStateException, IOException {
    	  InputStream responseBody = null;
          BufferedReader reader = null;
          StringBuilder response = new StringBuilder();

          try {
              // For error statuses HttpURLConnection throws IOException here, which is why every
              // caller checks for 200 first.
              responseBody = connection.getInputStream();

              // InputStreamReader without a charset decodes with the platform default charset. The
              // 4096 is the buffer size in characters.
              reader = new BufferedReader(new InputStreamReader(responseBody), 4096);

              String lineText = null;
              while ((lineText = reader.readLine()) != null) {
                  response.append(lineText);
              }
          } finally {
              // Closing the reader also closes the connection's input stream, even when reading
              // fails partway.
              if (reader != null) {
                  reader.close();
              }
          }

          return response.toString();
         
    }

    

	/**
	 * Sends one Google Analytics timing hit with the duration in milliseconds, under the given
	 * category and variable.
	 */
	protected void trackerTiming(Service service, String category, String variableName,
			String optionalLabel, long durationInMillis) {
		// The service's Application must be MyApp; any other class makes this cast throw
		// ClassCastException.
		Tracker tracker = ((MyApp) service.getApplication()).getTracker();
		HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder()
						.setCategory(category)
						.setValue(durationInMillis) // in milliseconds
						.setVariable(variableName);
		// The label is optional, so a null label is left off the hit instead of being sent.
		if (optionalLabel != null) {
			builder.setLabel(optionalLabel); // optional
		}
		tracker.send(builder.build());
	}

}
