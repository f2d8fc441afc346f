/*
 * Wraps a list of content items together with a String context and an Integer count from the same
 * JSON object, under the keys "context", "count" and "data". The item list is parsed and written
 * by CelebrityContent's list methods. The no-argument constructor leaves every field null until it
 * is set or filled by fromJson.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CelebrityContentWithContext {
    private List<CelebrityContent> celebrityContentList;
    private String context;
    private Integer count;

    public CelebrityContentWithContext(List<CelebrityContent> celebrityContentList, String context, Integer count) {
        this.celebrityContentList = celebrityContentList;
        this.context = context;
        this.count = count;
    }

    public CelebrityContentWithContext() {
    }

    public List<CelebrityContent> getCelebrityContentList() {
        return celebrityContentList;
    }

    public String getContext() {
        return context;
    }

    public Integer getCount() {
        return count;
    }

    public void setCelebrityContentList(List<CelebrityContent> celebrityContentList) {
        this.celebrityContentList = celebrityContentList;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public static CelebrityContentWithContext fromJson(JSONObject jsonObject) {
        CelebrityContentWithContext celebrityContentWithContext = new CelebrityContentWithContext();
        celebrityContentWithContext.setContext(jsonObject.optString("context"));
        // optInt gives 0 for a missing count, so count is never null after parsing. A null set
        // later makes toJson omit the key.
        celebrityContentWithContext.setCount(jsonObject.optInt("count"));
        // A missing data array yields an empty list.
        celebrityContentWithContext.setCelebrityContentList(CelebrityContent.fromJson(jsonObject.optJSONArray("data")));
        return celebrityContentWithContext;
    }

    public static JSONObject toJson(CelebrityContentWithContext celebrityContentWithContext) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("context", celebrityContentWithContext.getContext());
            jsonObject.put("count", celebrityContentWithContext.getCount());
            // The list must be non-null here, because CelebrityContent.toJson iterates it with
            // for-each.
            jsonObject.put("data", CelebrityContent.toJson(celebrityContentWithContext.getCelebrityContentList()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
