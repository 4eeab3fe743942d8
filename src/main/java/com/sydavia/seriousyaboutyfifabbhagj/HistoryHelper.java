/*
 * Keeps viewed search results as a Gson JSON array under the key "history" in the given
 * SharedPreferences. The list is read, edited and written back whole on each change. addToHistory
 * keeps one entry per id, ordered from oldest to most recent.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class HistoryHelper {
    /**
     * commit writes synchronously before returning.
     */
    public static void saveHistory(SharedPreferences sharedPreferences, ArrayList<SearchResult> searchResults) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("history", new Gson().toJson(searchResults));
        editor.commit();
    }

    public static ArrayList<SearchResult> getHistory(SharedPreferences sharedPreferences) {
        Gson gson = new Gson();
        String json = sharedPreferences.getString("history", "");
        ArrayList<SearchResult> searchResults;
        if(json.isEmpty()) {
            searchResults = new ArrayList<>();
        } else {
            Type type = new TypeToken<ArrayList<SearchResult>>(){}.getType();
            searchResults = gson.fromJson(json, type);
        }

        return searchResults;
    }

    /**
     * An existing entry with the same id is removed first, then the new one is appended. For
     * example, [A, B, C] plus B becomes [A, C, B].
     */
    public static void addToHistory(Context context, SharedPreferences sharedPreferences, SearchResult searchResult) {
        ArrayList<SearchResult> searchResults = getHistory(sharedPreferences);

        for(int a = 0; a < searchResults.size(); a++) {
            if(searchResult.getId().equals(searchResults.get(a).getId())) {
                searchResults.remove(a);
                break;
            }
        }

        searchResults.add(searchResult);
        saveHistory(sharedPreferences, searchResults);
    }

    public static void removeFromHistory(Context context, SharedPreferences sharedPreferences, SearchResult searchResult) {
        ArrayList<SearchResult> searchResults = getHistory(sharedPreferences);

        // Only the first match is removed, and the list is saved only then. The toast below
        // appears either way.
        for(int a = 0; a < searchResults.size(); a++) {
            if(searchResult.getId().equals(searchResults.get(a).getId())) {
                searchResults.remove(a);
                saveHistory(sharedPreferences, searchResults);
                break;
            }
        }

        Toast.makeText(context, "Removed from history", Toast.LENGTH_SHORT).show();
    }
}
