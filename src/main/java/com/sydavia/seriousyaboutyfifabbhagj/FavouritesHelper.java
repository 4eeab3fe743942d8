/*
 * Keeps the favourite search results as one Gson JSON array under the key "favourites" in the
 * given SharedPreferences. Every change reads the whole list, edits it in memory and writes it
 * back. saveFavourites then refreshes the visible directory fragment and the drawer. It casts the
 * Context to MainDirectoryActivity, so the add, remove and save methods must be called with that
 * activity.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.HottestFragment;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.NewMainScreenFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FavouritesHelper {
    /**
     * commit writes synchronously, so the fragments and drawer below read the new list. Only one
     * fragment is refreshed: NewMainScreenFragment if present, otherwise HottestFragment.
     */
    public static void saveFavourites(Context context, SharedPreferences sharedPreferences, ArrayList<SearchResult> searchResults) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("favourites", new Gson().toJson(searchResults));
        editor.commit();

        // Any other Context type throws ClassCastException here, after the list has already been
        // saved.
        MainDirectoryActivity mainDirectoryActivity = (MainDirectoryActivity) context;
        NewMainScreenFragment newMainScreenFragment = (NewMainScreenFragment) mainDirectoryActivity.getSupportFragmentManager().findFragmentByTag(NewMainScreenFragment.class.getSimpleName());
        HottestFragment hottestFragment = (HottestFragment) mainDirectoryActivity.getSupportFragmentManager().findFragmentByTag(HottestFragment.class.getSimpleName());

        if (newMainScreenFragment != null) {
            newMainScreenFragment.updateAdapters();
        } else if (hottestFragment != null) {
            hottestFragment.updateAdapters();
        }

        mainDirectoryActivity.setDrawerFavourites();
    }

    /**
     * An empty string means nothing was saved yet, which yields a new empty list. Otherwise the
     * stored array is parsed back into SearchResult objects.
     */
    public static ArrayList<SearchResult> getFavourites(SharedPreferences sharedPreferences) {
        Gson gson = new Gson();
        String json = sharedPreferences.getString("favourites", "");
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
     * Does not check for an existing id, so adding the same result twice stores two entries.
     * removeFromFavourites then removes only the first of them.
     */
    public static void addToFavourites(Context context, SharedPreferences sharedPreferences, SearchResult searchResult) {
        ArrayList<SearchResult> searchResults = getFavourites(sharedPreferences);
        searchResults.add(searchResult);
        saveFavourites(context, sharedPreferences, searchResults);
        Toast.makeText(context, "Added to favourites", Toast.LENGTH_SHORT).show();
    }

    public static void removeFromFavourites(Context context, SharedPreferences sharedPreferences, SearchResult searchResult) {
        ArrayList<SearchResult> searchResults = getFavourites(sharedPreferences);

        // Matches by id with equals, so searchResult.getId() must not be null. The list is saved
        // only when a match is removed.
        for (int a = 0; a < searchResults.size(); a++) {
            if (searchResult.getId().equals(searchResults.get(a).getId())) {
                searchResults.remove(a);
                saveFavourites(context, sharedPreferences, searchResults);
                break;
            }
        }
        // The toast is shown even when no entry matched and nothing changed.
        Toast.makeText(context, "Removed from favourites", Toast.LENGTH_SHORT).show();
    }

    /**
     * Linear scan over the whole stored list, parsed again on each call.
     */
    public static boolean isInFavourites(String id, SharedPreferences sharedPreferences) {
        boolean isInFavourites = false;
        ArrayList<SearchResult> searchResults = getFavourites(sharedPreferences);

        for (int a = 0; a < searchResults.size(); a++) {
            if (id.equals(searchResults.get(a).getId())) {
                isInFavourites = true;
                break;
            }
        }

        return isInFavourites;
    }

    /**
     * Returns the first stored entry with this id, or null when there is none.
     */
    public static SearchResult getFavouriteById(String id, SharedPreferences sharedPreferences) {
        SearchResult searchResult = null;
        ArrayList<SearchResult> searchResults = getFavourites(sharedPreferences);

        for (int a = 0; a < searchResults.size(); a++) {
            if (id.equals(searchResults.get(a).getId())) {
                searchResult = searchResults.get(a);
                break;
            }
        }

        return searchResult;
    }
}
