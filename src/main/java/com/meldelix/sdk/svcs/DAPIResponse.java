package com.meldelix.sdk.svcs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows us to access the DAPI response elements a bit easier than having to use the JSONObject
 * and all of the error handling mechanisms
 */

public class DAPIResponse
{
    /**
     * Throws JSONException when the text is not a JSON object, so a response is never built around
     * invalid JSON this way.
     */
    DAPIResponse(final String rawDAPIResponse) throws JSONException
    {
        mResponse = new JSONObject(rawDAPIResponse);
    }

    /**
     * Keeps the given object itself, not a copy. A null here makes every accessor throw
     * NullPointerException.
     */
    DAPIResponse(final JSONObject response)
    {
        mResponse = response;
    }

    /**
     * Assessor to grab the entire json object
     *
     * @return reference to the JSONObject
     */
    public JSONObject getResponse()
    {
        // Returns the wrapped object itself, so changes made by the caller are seen by this
        // response.
        return mResponse;
    }

    /**
     * Checks to figure out whether we received a success or not
     *
     * @return - Whether or not the result string was success (note: does not return anything
     * for the message string)
     */
    public boolean isSuccess()
    {
        // A missing "result" counts as failure, and only the exact, case-sensitive "success"
        // returns true.
        final String result = mResponse.optString("result", "failure");
        return ("success".equals(result));
    }

    /**
     * Grabs the string representation of the data
     * @return - String data, or null if it does not exist
     */
    public String getData()
    {
        // Unlike getDataString, a missing "data" yields null instead of an exception.
        String returnValue = null;
        try
        {
            returnValue = mResponse.getString("data");
        }
        catch(JSONException ex)
        {
            // We don't care if parsing the data section into a string fails...
        }

        return returnValue;
    }

    /**
     * Grabs the boolean value of the data response
     *
     * @return - Boolean value of data
     * @throws JSONException - Thrown if it does not exist
     */
    public boolean getDataBoolean() throws JSONException
    {
        return mResponse.getBoolean("data");
    }

    /**
     * Grabs the double value of the data response
     *
     * @return - Double value of data
     * @throws JSONException - Thrown if it does not exist
     */
    public double getDataDouble() throws JSONException
    {
        return mResponse.getDouble("data");
    }

    /**
     * Grabs the integrer value of the data response
     *
     * @return - Integer value of data
     * @throws JSONException - Thrown if it does not exist
     */
    public int getDataInt() throws JSONException
    {
        // A numeric value is coerced, so 2.9 gives 2.
        return mResponse.getInt("data");
    }

    /**
     * Grabs the JSONArray value of the data response
     *
     * @return - JSONArray value of data
     * @throws JSONException - Thrown if it does not exist
     */
    public JSONArray getDataJSONArray() throws JSONException
    {
        return mResponse.getJSONArray("data");
    }

    /**
     * Grabs the JSONObject value of the data response
     *
     * @return - JSONObject value of data
     * @throws JSONException - Thrown if it does not exist
     */
    public JSONObject getDataJSONObject() throws JSONException
    {
        return mResponse.getJSONObject("data");
    }

    /**
     * Grabs the long value of the data response
     *
     * @return - Long value of data
     * @throws JSONException - Thrown if it does not exist
     */
    public long getDataLong() throws JSONException
    {
        return mResponse.getLong("data");
    }

    /**
     * Grabs the string value of the data response
     *
     * @return - String value of data
     * @throws JSONException - Thrown if it does not exist
     */
    public String getDataString() throws JSONException
    {
        return mResponse.getString("data");
    }

    /**
     * Grabs the message value of the response
     * @return - String value of the message
     */
    public String getMsg()
    {
        String returnValue = null;
        try
        {
            returnValue = mResponse.getString("msg");
        }
        catch(JSONException ex)
        {
            // We don't care if parsing the msg section into a string fails...
        }

        return returnValue;
    }

    @Override
    public String toString()
    {
        return mResponse.toString();
    }

    private JSONObject mResponse;
}
