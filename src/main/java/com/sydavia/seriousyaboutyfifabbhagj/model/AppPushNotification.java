/*
 * Holds one push notification entry parsed from a JSON object, together with the SearchResult it
 * belongs to. The constructor reads the message, target module and send time, and the getters
 * expose them. Serializable lets instances be passed in serialized form.
 */
package com.sydavia.seriousyaboutyfifabbhagj.model;

import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPushNotification implements Serializable {

    private static final long serialVersionUID = -7007014696099017450L;

    private String id;
    private String message;
    private String name;
    private String targetModuleId;
    private String sentOn;
    private SearchResult item;
    private String iconUrl;

    public AppPushNotification(SearchResult item, JSONObject jsonObject) {
        super();
        this.item = item;
        // Keys are read in order, so a missing "TargetedModuleId" keeps the message but leaves
        // targetModuleId and sentOn null, and the exception is only printed.
        try {
            this.message = jsonObject.getString("Message");
            this.targetModuleId = jsonObject.getString("TargetedModuleId");
            this.sentOn = jsonObject.getString("SentOn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SearchResult getItem() {
        return item;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getTargetModuleId() {
        return targetModuleId;
    }

    public String getSentOn() {
        return sentOn;
    }
}
