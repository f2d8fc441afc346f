/*
 * Parses a response whose data object maps each context name to an array of vote costumes, and
 * turns each key into a VoteCostumeWithContext. fromJson wraps the list built by fromJsonArray;
 * this class has no serializer.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultVote {
    private ArrayList<VoteCostumeWithContext> resultVotes;
    private static final String JSON_DATA = "data";


    public ResultVote(ArrayList<VoteCostumeWithContext> resultVotes) {
        this.resultVotes = resultVotes;

    }

    public ResultVote() {

    }

    /**
     * Requires the data key to hold an object, and keys come in the order that object's iterator
     * gives them. Example: data {a: [x, y], b: 7} gives two entries, a with two costumes and b
     * whose costumes stay null because 7 is not an array.
     */
    public static ArrayList<VoteCostumeWithContext> fromJsonArray(JSONObject json) {
        ArrayList<VoteCostumeWithContext> resultVotes = new ArrayList<>();

        JSONObject mainObject = json.optJSONObject(JSON_DATA);
        Iterator<String> keys = mainObject.keys();
        while(keys.hasNext())
        {
            VoteCostumeWithContext resultVote = new VoteCostumeWithContext();

            // Each key of the data object is a context holding its list of costumes
            String currentDynamicKey = keys.next();
            resultVote.setContext(currentDynamicKey);

            JSONArray currentDynamicValue = mainObject.optJSONArray(currentDynamicKey);
            if(currentDynamicValue!=null){
                resultVote.setVoteCostumes(VoteCostume.fromJsonVoteCostume(currentDynamicValue));
            }

            resultVotes.add(resultVote);

        }
        return resultVotes;
    }

    public static ResultVote fromJson(JSONObject json) {
        ResultVote resultVote = new ResultVote();
        resultVote.setResultVotes(fromJsonArray(json));
        return resultVote;
    }

    public ArrayList<VoteCostumeWithContext> getResultVotes() {
        return resultVotes;
    }

    public void setResultVotes(ArrayList<VoteCostumeWithContext> resultVotes) {
        this.resultVotes = resultVotes;
    }


}
