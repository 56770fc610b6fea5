/*
 * Turns a JSON string into an array of game records. createWithJson converts the string with
 * JsonUtilities.convertToJson and reads the array stored under the "game" key. It then builds one
 * GameInfo for each element, keeping the array order, and fills each one by calling parse on that
 * element. parse copies five string values into public fields through
 * JsonUtilities.getStringByName.
 */
package com.fenvimex.platform.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo {
    /**
     * Keys that parse looks up in each game object.
     */
    public  static final String  PARAM_NAME_GAMEID  = "gameId";
    public  static final String  PARAM_NAME_STATUS  = "status";
    public  static final String  PARAM_NAME_CREATED = "created";
    public  static final String  PARAM_NAME_UPDATED = "updated";
    public  static final String  PARAM_NAME_ICONURL = "iconUrl";
    
    /**
     * Key of the root array that createWithJson reads.
     */
    public  static final String  PARAM_NAME_GAME    = "game";

    /**
     * These stay null until parse runs, and each call to parse assigns all five again.
     */
    public  String    gameId     = null;
    public  String    status     = null;
    public  String    created    = null;
    public  String    updated    = null;
    public  String    iconUrl    = null;

    public GameInfo() {
        return;
    }

    /**
     * Fields are assigned one after another, so if a lookup throws, the fields before it already
     * hold new values and the ones after it keep their old values.
     */
    public void parse(JSONObject json)
            throws JSONException {
        gameId      = JsonUtilities.getStringByName(json,
                                                    PARAM_NAME_GAMEID,
                                                    false);
        status      = JsonUtilities.getStringByName(json,
                                                    PARAM_NAME_STATUS,
                                                    false);
        created     = JsonUtilities.getStringByName(json,
                                                    PARAM_NAME_CREATED,
                                                    false);
        updated     = JsonUtilities.getStringByName(json,
                                                    PARAM_NAME_UPDATED,
                                                    false);
        iconUrl     = JsonUtilities.getStringByName(json,
                                                    PARAM_NAME_ICONURL,
                                                    false);
    }

    /**
     * Create GameInfo array from Json.
     * 
     * @param jsonStr Json
     * @return GameInfo array
     * @throws JSONException
     */
    public static GameInfo[] createWithJson(String jsonStr)
            throws JSONException {
        // Parse json
        JSONObject objRoot   = JsonUtilities.convertToJson(jsonStr);
        // getJSONArray throws JSONException when the key is missing or its value is not an array,
        // so the whole call fails.
        JSONArray  objGames = objRoot.getJSONArray(PARAM_NAME_GAME);

        // Parse game array
        int         length       = objGames.length();
        // The result has one slot per element, so an empty "game" array yields a zero-length array
        // rather than null.
        GameInfo[] games    = new GameInfo[length];
        for (int i = 0; i < length; i++) {
            GameInfo  game = new GameInfo();
            // getJSONObject throws if an element is not an object, and then no partial array is
            // returned.
            JSONObject    json    = objGames.getJSONObject(i);
            game.parse(json);

            games[i] = game;
        }

        return games;
    }

}
