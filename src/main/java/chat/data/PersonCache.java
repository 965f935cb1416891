/*
 * Caches Person records by id, built from the "list" array of a JSON response. loadFromJson and
 * parsePersons replace the whole map, while put adds or overwrites a single entry that contains
 * can then find.
 */
package chat.data;

import android.annotation.SuppressLint;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.Person;

public class PersonCache {
    private static final PersonCache instance = new PersonCache();

    @SuppressLint("UseSparseArrays")
    private HashMap<String, Person> personsById = new HashMap<>();

    private PersonCache() {}

    public static PersonCache getInstance() {
        return instance;
    }

    public void clear() {
        personsById.clear();
    }

    public boolean contains(String personId) {
        return personsById.containsKey(personId);
    }

    public void put(String personId, Person person) {
        personsById.put(personId, person);
    }

    /**
     * Each entry needs all ten keys, with "type" read as an int. A missing key throws and keeps
     * the persons read so far. If two entries share the same u_persons_id, the later one replaces
     * the earlier.
     */
    public void parsePersons(JSONArray list) throws JSONException
    {
        clear();
        for (int i = 0; i < list.length(); i++) {

            Person person = new Person();

            person.personId      = list.getJSONObject(i).getString("u_persons_id");
            person.type          = list.getJSONObject(i).getInt("type");
            person.name          = list.getJSONObject(i).getString("name");
            person.area          = list.getJSONObject(i).getString("area");
            person.age           = list.getJSONObject(i).getString("age");
            person.favoriteType  = list.getJSONObject(i).getString("favorite_type");
            person.job           = list.getJSONObject(i).getString("job");
            person.hobby         = list.getJSONObject(i).getString("hobby");
            person.selfIntro     = list.getJSONObject(i).getString("self_intro");
            person.imageUrl      = list.getJSONObject(i).getString("image_url");

            put(person.personId, person);

        }
    }
    /**
     * A null response or a missing "list" leaves the cache empty, and any exception is only
     * printed.
     */
    public void loadFromJson(JSONObject jsonResult) {
        try {
            clear();
            if (jsonResult != null) {
                parsePersons(jsonResult.getJSONArray("list"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
