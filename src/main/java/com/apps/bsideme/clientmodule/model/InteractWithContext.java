/*
 * Pairs a list of Interact items with a context string. The three constructors set both values,
 * neither, or only the context. Any field not set stays null until its setter is called.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;

public class InteractWithContext {
    private ArrayList<Interact> interactList;
    private String interactContext;

    /**
     * Keeps the passed list itself, so outside changes to it are visible here.
     */
    public InteractWithContext(ArrayList<Interact> interactList, String interactContext){
        this.interactList = interactList;
        this.interactContext = interactContext;
    }

    public InteractWithContext(){

    }

    public InteractWithContext(String interactContext) {
        this.interactContext = interactContext;
    }

    public ArrayList<Interact> getInteractList() {
        return interactList;
    }

    public void setInteractList(ArrayList<Interact> interactList) {
        this.interactList = interactList;
    }

    public String getInteractContext() {
        return interactContext;
    }

    public void setInteractContext(String interactContext) {
        this.interactContext = interactContext;
    }
}
