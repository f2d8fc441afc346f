/*
 * Wraps the voucher list read from a response's data array, which Voucher.fromJson parses;
 * setResultVouchers and getVouchers read and write the same single field.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class ResultVouchers {
    private ArrayList<Voucher> result;

    public ResultVouchers(ArrayList<Voucher> result) {
        this.result = result;

    }

    public ResultVouchers() {

    }
    /**
     * Returns the plain list without the wrapper; fromJson calls it to fill one.
     */
    public static ArrayList<Voucher> fromJsonArray(JSONObject json){
        ArrayList<Voucher> result = Voucher.fromJson(json.optJSONArray("data"));
        return result;
    }

    public static ResultVouchers fromJson(JSONObject json){
        ResultVouchers resultVouchers = new ResultVouchers();
        resultVouchers.setResultVouchers(fromJsonArray(json));
        return resultVouchers;
    }

    public ArrayList<Voucher> getVouchers() {
        return result;
    }

    public void setResultVouchers(ArrayList<Voucher> result) {
        this.result = result;
    }
}
