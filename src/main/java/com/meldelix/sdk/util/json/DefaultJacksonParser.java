package com.meldelix.sdk.util.json;

import com.meldelix.sdk.util.Log;

import java.io.IOException;
import java.io.Reader;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that read JSON from a Reader into a Jackson tree or into org.json types. Every
 * entry point closes the Reader and rethrows any failure as a JsonParseException.
 */
public class DefaultJacksonParser {

    // Class Constants
    private static final String TAG = DefaultJacksonParser.class.getSimpleName();

    /**
     * A private constructor as this class can never be used in
     * an instantiable way.
     */
    private DefaultJacksonParser() {

    } // Default Constructor

    /**
     * Converts the Reader to a JsonNode
     * @param in - The Reader You want turned into a JsonNode
     * @return A JsonNode object representing the JSON data
     * @throws {@link JsonParseException}
     */
    public final static JsonNode parseAsJsonNode(final Reader in) throws JsonParseException {
        JsonNode result = null;
        // readValueAsTree needs an ObjectCodec, which MappingJsonFactory supplies. The other
        // methods only stream tokens, so a plain JsonFactory is enough there.
        JsonFactory jsonFactory = new MappingJsonFactory();
        JsonParser jsonParser = null;
        boolean hasAnError = false;
        Exception ex = null;
        try {
            jsonParser = jsonFactory.createJsonParser(in);
            result = jsonParser.readValueAsTree();
        } catch (Exception e) {
            hasAnError = true;
            ex = e;
        } finally {
            // The Reader is closed on success as well, so callers must not reuse it.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // A failure to close is reported like a parse failure
                    hasAnError = true;
                    // If parsing already failed, this close error replaces the parse error as the
                    // reported cause.
                    ex = e;
                }
            }
        }
        
        if (hasAnError) {
            Log.e(TAG, "Parsing JsonNode failed: " + ex.toString());
            // jsonParser is still null when createJsonParser itself failed, so no location is
            // reported.
            throw new JsonParseException(ex.toString(), jsonParser == null ? null : jsonParser.getTokenLocation(), ex);
        }

        return result;
    } // parseAsJsonNode(Reader)

    /**
     * Converts the Reader into a JSONObject
     * @param in - The source Reader containing JSON data to parse
     * @return - A JSONObject object representing the JSON data
     * @throws {@link JsonParseException}
     */
    public final static JSONObject parseAsJSONObject(final Reader in) throws JsonParseException {
        JSONObject result = null;
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jsonParser = null;
        boolean hasAnError = false;
        Exception ex = null;
        try {
            jsonParser = jsonFactory.createJsonParser(in);
            JsonToken token = jsonParser.nextToken();
            // Input that does not start with an object, including empty input, returns null rather
            // than throwing. Only the first value is read, and trailing content is ignored.
            if (JsonToken.START_OBJECT == token) {
                result = parseJSONObject(jsonParser);
            }
        } catch (Exception e) {
            hasAnError = true;
            ex = e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // A failure to close is reported like a parse failure
                    hasAnError = true;
                    ex = e;
                }
            }
        }
        
        if (hasAnError) {
            Log.e(TAG, "Parsing JSONObject failed: " + ex.toString());
            throw new JsonParseException(ex.toString(), jsonParser == null ? null : jsonParser.getTokenLocation(), ex);
        }
        
        return result;
    } // parseAsJSONObject(Reader)

    /**
     * Converts the Reader into a JSONArray object
     * @param in - The source JSON data to parse
     * @return A JSONArray object
     * @throws {@link JsonParseException}
     */
    public final static JSONArray parseAsJSONArray(final Reader in) throws JsonParseException {
        JSONArray result = null;
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jsonParser = null;
        boolean hasAnError = false;
        Exception ex = null;
        try {
            jsonParser = jsonFactory.createJsonParser(in);
            JsonToken token = jsonParser.nextToken();
            // Input that does not start with an array, including empty input, returns null. Only
            // the first value is read.
            if (JsonToken.START_ARRAY == token) {
                result = parseJSONArray(jsonParser);
            }
        } catch (Exception e) {
            hasAnError = true;
            ex = e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // A failure to close is reported like a parse failure
                    hasAnError = true;
                    ex = e;
                }
            }
        }
        
        if (hasAnError) {
            Log.e(TAG, "Parsing JSONArray failed: " + ex.toString());
            throw new JsonParseException(ex.toString(), jsonParser == null ? null : jsonParser.getTokenLocation(), ex);
        }

        return result;
    } // parseAsJSONArray(Reader)

    /**
     * This is a recursive method that builds a JSONObject from the data
     * provided in the JsonParser
     * @param jsonParser The JsonParser containing the JSON data
     * @return A JSONObject representation of the JSON data
     * @throws IOException
     * @throws JSONException
     */
    private final static JSONObject parseJSONObject(final JsonParser jsonParser) throws IOException, JSONException {
        JSONObject obj = new JSONObject();
        JsonToken token = jsonParser.nextToken();
        // Expects the parser on START_OBJECT. Each pass reads a FIELD_NAME and then its value.
        // Nested calls return with the parser on their own END token, so the nextToken at the
        // bottom moves past it. Duplicate keys keep the last value, because put overwrites.
        while (JsonToken.END_OBJECT != token) {
            String fieldName = jsonParser.getCurrentName();
            token = jsonParser.nextToken();
            if (JsonToken.START_OBJECT == token) {
                obj.put(fieldName, parseJSONObject(jsonParser));
            } else if (JsonToken.START_ARRAY == token) {
                obj.put(fieldName, parseJSONArray(jsonParser));
            } else if (JsonToken.VALUE_NUMBER_INT == token) {
                // getIntValue throws JsonParseException when the number does not fit an int, e.g.
                // 3000000000 > 2147483647, so it is stored as a long instead. A number beyond long
                // range still throws out of this method.
                try {
                    obj.put(fieldName, jsonParser.getIntValue());
                } catch (JsonParseException e) {
                    obj.put(fieldName, jsonParser.getLongValue());
                }
            } else if (JsonToken.VALUE_NUMBER_FLOAT == token) {
                obj.put(fieldName, jsonParser.getDoubleValue());
            } else if (JsonToken.VALUE_STRING == token) {
                obj.put(fieldName, jsonParser.getText());
            } else if (JsonToken.VALUE_TRUE == token || JsonToken.VALUE_FALSE == token) {
                obj.put(fieldName, jsonParser.getBooleanValue());
            } else {
                // VALUE_NULL and any other token with no case above are stored as JSONObject.NULL.
                obj.put(fieldName, JSONObject.NULL);
            }
            token = jsonParser.nextToken();
        }

        return obj;
    } // parseJSONObject(JsonParser)

    /**
     * This is a recursive method that builds a JSONArray of JSON data from the
     * provided JsonParser data
     * @param jsonParser The source JsonParser with JSON data
     * @return A JSONArray representation of the JSON data
     * @throws IOException
     * @throws JSONException
     */
    private final static JSONArray parseJSONArray(final JsonParser jsonParser) throws IOException, JSONException {
        JSONArray array = new JSONArray();

        JsonToken token = jsonParser.nextToken();
        // Expects the parser on START_ARRAY and returns with it on the matching END_ARRAY.
        while (JsonToken.END_ARRAY != token) {
            token = jsonParser.getCurrentToken();
            if (JsonToken.START_OBJECT == token) {
                array.put(parseJSONObject(jsonParser));
            } else if (JsonToken.START_ARRAY == token) {
                array.put(parseJSONArray(jsonParser));
            } else if (JsonToken.VALUE_NUMBER_INT == token) {
                // Same int-to-long fallback as in parseJSONObject.
                try {
                    array.put(jsonParser.getIntValue());
                } catch (JsonParseException e) {
                    array.put(jsonParser.getLongValue());
                }
            } else if (JsonToken.VALUE_NUMBER_FLOAT == token) {
                array.put(jsonParser.getDoubleValue());
            } else if (JsonToken.VALUE_STRING == token) {
                array.put(jsonParser.getText());
            } else if (JsonToken.VALUE_TRUE == token || JsonToken.VALUE_FALSE == token) {
                array.put(jsonParser.getBooleanValue());
            } else {
                array.put(JSONObject.NULL);
            }
            token = jsonParser.nextToken();
        }

        return array;
    } // parseJSONArray(JsonParser)

}
