package com.meldelix.sdk.svcs;

import android.text.TextUtils;

import com.meldelix.sdk.net.request.BaseRequest;
import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.util.DAPIEncoder;
import com.meldelix.sdk.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * POST request whose form body is assembled in onPreExecute from the values stored in getParams()
 * at construction, chosen by DAPIType. The two raw-body constructors set the body directly and
 * leave the type null.
 */
public class DAPIRequest extends BaseRequest<DAPIResponse>
{
    private static final String LOG_TAG                      = "DAPIRequest";
    private static final boolean TRACE_ENABLED               = false;

    private static final String METHOD_NAME                  = "a";
    private static final String METHOD_PARAMS                = "al";
    private static final String COMMAND_ID                   = "id";
    private static final String APP_ID                       = "ai";
    private static final String SN_ID                        = "sn";

    /**
     * Read back only by performEncoding to build the app-auth signature.
     */
    private static final String SECRET                       = "secret";

    // Applies for Post Params
    private static final String PAYLOAD                      = "p";

    // Applies for Signature Params
    private static final String SIGNATURE                    = "s";

    private static final String SESSION                      = "session";
    private static final String USER                         = "user";

    /**
     * The DAPIType allows us to represent the fact that:
     *. SIGNATURE maybe a blank string
     * . there may be no PAYLOAD or SIGNATURES passed in
     * . sometimes we don't have the authenticator/user id yet
     */
    private enum  DAPIType
    {
        PRE_ASSEMBLED,    // When a payload/signature is already encrypted, pass that in
        BLANK_SIGNATURE,  // When there is no signature to be generated but a pay load is to be generated
        APP_AUTH,         // When there is an App Secret that is available
        USER_AUTH,         // When there is a User Auth available
        MULTIPART
    }

    /**
     * Null for the raw-body constructors, which makes onPreExecute do nothing.
     */
    private DAPIType mType;

    private static final long serialVersionUID = 211422467516514628L;

    private String mMethod = null;
    private String mArgs = null;
    private boolean mIsMultipart;
    public String mMediaPath;
    public String mMediaType;

    /**
     * Creates a multipart request whose body is taken from an already assembled multipart entity
     */
    public DAPIRequest(final String url, final SimpleMultipartEntity body, final boolean executeImmediately, final ResponseListener<DAPIResponse> listener)
    {
        super(url, Type.POST, executeImmediately, null, listener);

        try
        {
            // The content length is only the starting capacity of the buffer and must be
            // non-negative. The buffer grows if more is written.
            final ByteArrayOutputStream out = new ByteArrayOutputStream((int)body.getContentLength());
            body.writeTo(out);
            setBody(out.toByteArray());
        }
        catch (IOException e)
        {
            // A failed write is only logged. The Content-Type header is still added and the
            // request is still built.
            Log.e(LOG_TAG, "IO Exception setting request body: " + e.getMessage());
        }
        addHeader("Content-Type", body.getContentType().getValue());

        mType = null;
        mIsMultipart = true;
    }

    /**
     * Creates a request which uses the encoded payload & signature given
     */
    public DAPIRequest(final String url, final String encodedPayload, final String encodedSignature, final boolean executeImmediately, final ResponseListener<DAPIResponse> listener)
    {
        super(url, Type.POST, executeImmediately, null, listener);

        if (TRACE_ENABLED)
        {
            Log.d(LOG_TAG, "Creating Request Using Encoded Payload & Encoded Signature");
        }
        // Stored under the same keys that onPreExecute reads back for PRE_ASSEMBLED, so they are
        // posted unchanged.
        getParams().put(PAYLOAD, encodedPayload);
        getParams().put(SIGNATURE, encodedSignature);

        mType = DAPIType.PRE_ASSEMBLED;
    }

    /**
     * Creates a request which uses the encrypted payload & signature
     * @param executeImmediately - Whether the request is added to the queue for immediate execution, or not
     * @param listener - The response listener which will be fired off when the request returns
     */
    public DAPIRequest(final String url, final String method, final String arguments, final String applicationId, final String snid, final String secret, final boolean executeImmediately, final ResponseListener<DAPIResponse> listener)
    {
        super(url, Type.POST, executeImmediately, null, listener);
        if (TRACE_ENABLED)
        {
            Log.d(LOG_TAG, "Creating Request Using App Authenticator");
        }

        // The new counter value becomes COMMAND_ID for this request, so each constructed request
        // gets the next number, e.g. "1", then "2".
        final String requestId = requestCounter();
        mMethod = method;
        mArgs = arguments;

        // Establish all common parameters to the params (both state and post) instances
        putGenericParams(method, arguments, requestId, applicationId, snid);

        // Place item in the Params instance which should be included in the DAPI signature.
        // The Params instance will have all necessary encoding and URL encoded appropriately
        getParams().put(SECRET, secret);

        mType = DAPIType.APP_AUTH;
    }

    /**
     * Creates a request which uses the encrypted payload & signature
     * @param executeImmediately - Whether the request is added to the queue for immediate execution, or not
     * @param listener - The response listener which will be fired off when the request returns
     */
    public DAPIRequest(final String url, final String method, final String arguments, final String applicationId, final String snid, final String sessionId, final String userId, final boolean executeImmediately, final ResponseListener<DAPIResponse> listener)
    {
        super(url, Type.POST, executeImmediately, null, listener);
        if (TRACE_ENABLED)
        {
            Log.d(LOG_TAG, "Creating Request Using User Authenticator");
        }

        final String requestId = requestCounter();
        mMethod = method;
        mArgs = arguments;

        // Establish all common parameters to the params (both state and post) instances
        putGenericParams(method, arguments, requestId, applicationId, snid);

        // Place item in the Params instance which should be included in the DAPI signature.
        // The Params instance will have all necessary encoding and URL encoded appropriately
        getParams().put(SESSION, sessionId);
        // The user payload is encoded only when both session and user are non-null, otherwise it
        // becomes "".
        getParams().put(USER, userId);


        mType = DAPIType.USER_AUTH;
    }
    
    /**
     * Creates a multipart request which uses the encrypted payload and a media file
     * @param executeImmediately - Whether the request is added to the queue for immediate execution, or not
     * @param listener - The response listener which will be fired off when the request returns
     */
    public DAPIRequest(final String url, final String method, final String arguments, final String applicationId, final String snid, 
    		final String userId, final String sessionId,
    		final String mediaPath, final String mediaType, final boolean executeImmediately, final ResponseListener<DAPIResponse> listener)
    {
        // Parameter order here is userId then sessionId, the reverse of the user-auth constructor.
        // Both are stored under the same keys, so swapping the arguments at a call site silently
        // swaps the values.
        super(url, Type.POST, executeImmediately, null, listener);
        if (TRACE_ENABLED)
        {
            Log.d(LOG_TAG, "Creating multipart Request Using User Authenticator");
        }

        final String requestId = requestCounter();
        mMethod = method;
        mArgs = arguments;
        mIsMultipart = true;
        mMediaPath = mediaPath;
        mMediaType = mediaType;

        // Establish all common parameters to the params (both state and post) instances
        putGenericParams(method, arguments, requestId, applicationId, snid);

        // Place item in the Params instance which should be included in the DAPI signature.
        // The Params instance will have all necessary encoding and URL encoded appropriately
        getParams().put(DAPIRequest.USER, userId);
        getParams().put(DAPIRequest.SESSION, sessionId);

        mType = DAPIType.MULTIPART;
        
    }

    /**
     * Creates a request which uses the encrypted payload & NO specified signature
     * @param executeImmediately - Whether the request is added to the queue for immediate execution, or not
     * @param listener - The response listener which will be fired off when the request returns
     */
    public DAPIRequest(final String url, final String method, final String arguments, final String applicationId, final String snid, final boolean executeImmediately, final ResponseListener<DAPIResponse> listener)
    {
        super(url, Type.POST, executeImmediately, null, listener);
        if (TRACE_ENABLED)
        {
            Log.d(LOG_TAG, "Creating Request Using Blank Signature");
        }

        final String requestId = requestCounter();
        mMethod = method;
        mArgs = arguments;

        // Establish all common parameters to the params (both state and post) instances
        putGenericParams(method, arguments, requestId, applicationId, snid);

        mType = DAPIType.BLANK_SIGNATURE;
    }

    /**
     * Creates a request whose body is taken from an already URL encoded entity
     */
    public DAPIRequest(final String url, final UrlEncodedFormEntity body, final boolean executeImmediately, final ResponseListener<DAPIResponse> listener)
    {
        super(url, Type.POST, executeImmediately, null, listener);

        try
        {
            setBody(EntityUtils.toByteArray(body));
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "IO Exception setting request body: " + e.getMessage());
        }
        addHeader("Content-Type", "application/x-www-form-urlencoded");

        mType = null;
    }

    /**
     * Method which allows us to assign the common parameters which always have to be passed in for all variations.
     *
     * @param method - [@ref getMethod()]
     * @param args - [@ref getArgs()]
     * @param requestId - The updated request id associated with all responses from this request
     * @param applicationId - The application identifier
     * @param snid - The social network id
     */
    private void putGenericParams(final String method, final String args, final String requestId, final String applicationId, final String snid)
    {
        // These keys are read back by performEncoding in onPreExecute, so every encoded
        // constructor must call this before the request executes.
        getParams().put(METHOD_NAME,         method);
        getParams().put(METHOD_PARAMS,       args);
        getParams().put(COMMAND_ID,          requestId);
        getParams().put(APP_ID,              applicationId);
        getParams().put(SN_ID,               snid);
    }

    /**
     * Accessor for the method that this request will make
     * @return The name of the API method that will get called
     */
    public String getMethod()
    {
        return mMethod;
    }

    /**
     * Accessor for the request arguments corresponding to the Encoder used (if not pre-assembled)
     * @return The request arguments
     */
    public String getArgs()
    {
        return mArgs;
    }

    @Override
    public void onPreExecute(HttpRequestBase httpRequest)
    {
        String payload = null;
        String signature = null;

        // A null type marks a request whose body was fixed in the constructor, so no encoding is
        // done and the body is left as it was set.
        if (mType != null)
        {
            switch (mType)
            {
                case PRE_ASSEMBLED:
                    payload = getParams().get(PAYLOAD);
                    signature = getParams().get(SIGNATURE);
                    break;

                case BLANK_SIGNATURE:
                    payload = performEncoding(false, true);
                    // An empty signature makes encodeBody leave out the s field entirely.
                    signature = "";
                    break;

                case APP_AUTH:
                    payload = performEncoding(false, true);
                    signature = performEncoding(false, false);
                    break;

                case USER_AUTH:
                    // The signature here is built from the generic params only, without session,
                    // user or secret.
                    payload = performEncoding(true, true);
                    signature = performEncoding(true, false);
                    break;
                    
                case MULTIPART:
                    payload = performEncoding(true, true);
                    signature = performEncoding(true, false);
                    break;                    
            }

            // A multipart request posts only the payload and the media file. The signature
            // computed above is not passed on.
            if (mIsMultipart)
            {
                assignMultipartRequestBody(httpRequest, payload, mMediaPath, mMediaType);            	
            }
            else
            {
                // An empty signature is dropped from the form by encodeBody. An empty payload is
                // still posted as p.
                assignRequestBody(httpRequest, payload, signature);
            }
        }
    }

    @Override
    public void onPostExecute()
    {
        if (hasListener())
        {
            // Errors are reported without a response object.
            if (hasErrors())
            {
                getListener().onError(getErrorCode(), getErrorMessage(), null);
            }
            else
            {
                // Grab a response object
                String responseStr = readResponse();
                DAPIResponse dapiResponse = null;

                // Any exception lands in onError with the exception text: a null or non-JSON body,
                // a missing response, and also one thrown by onSuccess itself.
                try
                {
                    // Construct a new response based on the response string
                    dapiResponse = new DAPIResponse(responseStr);

                    getListener().onSuccess(getResponse().getStatusLine().getStatusCode(),
                                            getResponse().getAllHeaders(),
                                            dapiResponse);
                }
                catch (Exception e)
                {
                    getListener().onError(getErrorCode(), e.toString(), null);
                }
            }
        }
    }

    /**
     * Returns null when there is no response or reading fails. Each line is re-terminated with
     * "\n", so the result always ends with a newline, and CRLF becomes LF. Bytes are decoded with
     * the platform default charset.
     */
    private String readResponse()
    {
        String response = null;

        final HttpResponse httpResponse = getResponse();
        if (httpResponse != null)
        {
            final HttpEntity entity = httpResponse.getEntity();
            try
            {
                String line = null;
                final InputStream is = entity.getContent();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                final StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null)
                {
                    sb.append(line + "\n");
                }

                response = sb.toString();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Attempts to assemble all the necessary data, and passes the responsibility to another method in order
     * to do the actual work.
     *
     * @param includeUserSpecificInformation - whether or not to include user information in the encryption process
     * @param encryptPayload - Whether or not we are encrypting the payload or the signature
     * @return the encoded payload or signature to be used in the request, or a blank string on failure
     */
    private String performEncoding(final boolean includeUserSpecificInformation, final boolean encryptPayload)
    {
        // A result of "" is returned both when the encoder throws and when a value it needs is
        // missing: session or user for a user payload, secret for an app signature.
        boolean exceptionThrown = false;
        String retValue = "";

        final String methodName = getParams().get(METHOD_NAME);
        final String args = getParams().get(METHOD_PARAMS);
        final String commandId = getParams().get(COMMAND_ID);
        final String appId = getParams().get(APP_ID);
        final String snid = getParams().get(SN_ID);

        try
        {
            // The two flags select one of four encodings. With user info, the payload adds session
            // and user, and the signature takes no secret. Without it, the payload takes no user
            // values, and the signature needs the secret.
            if (includeUserSpecificInformation)
            {
                if (!encryptPayload)
                {
                    retValue = DAPIEncoder.encodeSignature(methodName, args, commandId, appId, snid);
                }
                else
                {
                    final String sessionId = getParams().get(SESSION);
                    final String userId = getParams().get(USER);
                    if ((sessionId != null) && (userId != null))
                    {
                        retValue = DAPIEncoder.encodePayload(methodName, args, commandId, appId, snid, sessionId, userId);
                    }
                    else
                    {
                        exceptionThrown = true;
                    }
                }
            }
            else
            {
                if (encryptPayload)
                {
                    retValue = DAPIEncoder.encodePayload(methodName, args, commandId, appId, snid);
                }
                else
                {
                    final String secret = getParams().get(SECRET);

                    if (secret != null)
                    {
                        retValue = DAPIEncoder.encodeSignature(methodName, args, commandId, appId, snid, secret);
                    }
                    else
                    {
                        exceptionThrown = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Error encoding payload or signature in DAPI request: " + e.toString());
            exceptionThrown = true;
        }

        if (exceptionThrown)
        {
            Log.i(LOG_TAG, "Performing blank DAPI encoding, isUserAuth: " + includeUserSpecificInformation
                  + ", isPayload: " + encryptPayload);
            // Encoding failure does not stop the request, which goes out with the blank value.
            retValue = "";
        }

        return retValue;

    }

    /**
     * The cast to HttpEntityEnclosingRequestBase relies on every constructor passing Type.POST.
     */
    private void assignRequestBody(HttpRequestBase httpRequest, String payload, String signature)
    {
        if ((payload == null) || (signature == null))
        {
            Log.e(LOG_TAG, "Payload and/or signature is null, cannot be assigned to DAPI request");
            return;
        }

        // Encode the payload and signature
        final UrlEncodedFormEntity body = encodeBody(payload, signature);

        if (body != null)
        {
            ((HttpEntityEnclosingRequestBase)httpRequest).setEntity(body);
        }
        else
        {
            Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
        }
    }

    private void assignMultipartRequestBody(HttpRequestBase httpRequest, String payload, String mediaPath, String mediaType)
    {
        // Only payload and media path are required here. The signature is not part of the
        // multipart body.
        if ((payload == null) || (mediaPath == null))
        {
            Log.e(LOG_TAG, "Payload and/or signature is null, cannot be assigned to DAPI request");
            return;
        }

        // Encode the payload and media file
        final SimpleMultipartEntity body = encodeMultipartBody(payload, mediaPath, mediaType);

        if (body != null)
        {
            ((HttpEntityEnclosingRequestBase)httpRequest).setEntity(body);
        }
        else
        {
            Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
        }
    }
    /**
     * Method to encode the given payload and signature into an appropriate URL encoded entity.
     *
     * @param payload - The encoded payload to be encrypted
     * @param signature - The encoded signature to be encrypted. (Note: this may be blank when the signature doesn't
     * actually get encrypted)
     * @return the newly created and URL encoded entity
     */
    private UrlEncodedFormEntity encodeBody(String payload, String signature)
    {
        final ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        // Field order in the form is v, p, then s when present.
        postParams.add(new BasicNameValuePair("v", "1.1"));
        postParams.add(new BasicNameValuePair(PAYLOAD, payload));

        // Only add the signature if it's not blank
        if (!TextUtils.isEmpty(signature))
        {
            postParams.add(new BasicNameValuePair(SIGNATURE, signature));
        }

        UrlEncodedFormEntity body = null;
        try
        {
            body = new UrlEncodedFormEntity(postParams);
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(LOG_TAG, "Encoding exception: " + e.toString());
        }

        return body;
    }
    
    /**
     * The input stream is closed right after addPart and before the request runs, so this only
     * works if addPart consumes the whole stream. The mediaType argument is not used here.
     */
    private SimpleMultipartEntity encodeMultipartBody(String payload, String mediaPath, String mediaType)
    {
        SimpleMultipartEntity body = null;
        
        try
        {
        	body = new SimpleMultipartEntity();
        	File mediaFile = new File(mediaPath);
        	InputStream in = new FileInputStream(mediaFile);
        	String imgName = mediaFile.getName();
            body.addPart("v", "1.1");
            body.addPart(PAYLOAD, payload);
            body.addPart("image", imgName, in);
            in.close();
            body.closeStream();
            Log.d(LOG_TAG, "encodeMultipartBody dapi version and media name: " + "1.1, " + imgName);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Encoding exception: " + e.toString());
        }       
            
    	return body;
    }

    //increment the counter to a new number
    protected static String requestCounter()
    {
        // The counter is static, so ids are shared by all requests and start at "1" on the first
        // call. Past Integer.MAX_VALUE the int wraps to a negative value.
        ++mCounter;
        return Integer.toString(mCounter);
    }

    private static int mCounter = 0;
}
