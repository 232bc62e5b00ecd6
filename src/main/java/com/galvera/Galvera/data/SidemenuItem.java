package com.galvera.Galvera.data;

import org.json.JSONObject;

/**
 * One side menu row, read from the page's sidemenu_data JSON: "id" (the url when absent), "title",
 * "url", "description", "icon" (image URL), "badge" and "secondary_badge". json is the row as the
 * page sent it, handed back when the row is selected.
 */
public class SidemenuItem {
    public final JSONObject json;
    public final String id;
    public final String title;
    public final String url;
    public final String description;
    public final String icon;
    public final String badge;
    public final String secondaryBadge;

    public SidemenuItem(JSONObject json) {
        this.json = json;
        this.title = text(json, "title");
        this.url = text(json, "url");
        this.id = json.isNull("id") ? url : json.optString("id");
        this.description = text(json, "description");
        this.icon = text(json, "icon");
        this.badge = text(json, "badge");
        this.secondaryBadge = text(json, "secondary_badge");
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }
}
