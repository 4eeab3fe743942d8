package com.sydavia.seriousyaboutyfifabbhagj;

import org.json.JSONObject;

/**
 * One app of the directory, as the back-end lists it. Stored with Gson in favourites and history,
 * so its fields stay plain. Two results are equal when their ids are.
 */
public class SearchResult {
    private String id;
    private String name;
    private String iconUrl;
    private boolean favourite;
    private long lastUsed;

    public SearchResult() {
    }

    public SearchResult(JSONObject object) {
        id = object.optString("Id");
        name = object.optString("Name");
        iconUrl = object.optString("IconUrl");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchResult && id != null && id.equals(((SearchResult) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
