/*
 * Groups vote costumes under a context string. fromJson and toJson use an object with the keys
 * context and data, while ResultVote fills instances through the setters from a data object keyed
 * by context.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteCostumeWithContext {

    private ArrayList<VoteCostume> voteCostumes;
    private String context;

    /**
     * Stores the given list as is, so later changes to it show through getVoteCostumes.
     */
    public VoteCostumeWithContext(ArrayList<VoteCostume> voteCostumes, String context) {
        this.voteCostumes = voteCostumes;
        this.context = context;
    }

    public VoteCostumeWithContext() {
    }

    public static VoteCostumeWithContext fromJson(JSONObject json) {
        VoteCostumeWithContext voteCostumeWithContext = new VoteCostumeWithContext();
        // Without a default, optString returns an empty string when context is absent.
        voteCostumeWithContext.context = json.optString("context");
        voteCostumeWithContext.voteCostumes = VoteCostume.fromJsonVoteCostume(json.optJSONArray("data"));
        return voteCostumeWithContext;
    }

    public static JSONObject toJson(VoteCostumeWithContext voteCostumeWithContext) {
        JSONObject jsonVoteCostumeWithContext = new JSONObject();
        try {
            jsonVoteCostumeWithContext.put("context", voteCostumeWithContext.getContext());
            // data holds the flat costume objects written by VoteCostume.toJsonVoteCostume, each
            // one a post plus user_stars.
            jsonVoteCostumeWithContext.put("data", VoteCostume.toJsonVoteCostume(voteCostumeWithContext.getVoteCostumes()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonVoteCostumeWithContext;
    }

    public ArrayList<VoteCostume> getVoteCostumes() {
        return voteCostumes;
    }

    public void setVoteCostumes(ArrayList<VoteCostume> voteCostumes) {
        this.voteCostumes = voteCostumes;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
