/*
 * Holds blocked user ids taken from the "block_user" string of each entry in a JSON response's
 * "list" array. loadFromJson replaces the whole list; a null response or a missing array leaves it
 * empty, and a bad entry leaves only the ids read before it.
 */
package chat.data;

import android.annotation.SuppressLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedUserList {
    private static final BlockedUserList instance = new BlockedUserList();

    @SuppressLint("UseSparseArrays")
    private ArrayList<String> blockedUsers = new ArrayList<>();

    private BlockedUserList() {}

    public static BlockedUserList getInstance() {
        return instance;
    }

    public void clear() {
        blockedUsers.clear();
    }

    /**
     * Errors are only printed, so callers cannot tell a failed load from an empty one.
     */
    public void loadFromJson(JSONObject jsonResult) {
        try {
            clear();
            if (jsonResult != null) {
                parseBlockedUsers(jsonResult.getJSONArray("list"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parseBlockedUsers(JSONArray list) throws JSONException {
        clear();
        for (int i = 0; i < list.length(); i++) {
            blockedUsers.add(list.getJSONObject(i).getString("block_user"));
        }
    }
}
