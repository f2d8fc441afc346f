/*
 * Callback interface that receives a timer value already formatted as text.
 */
package com.apps.bsideme.clientmodule.helpers;

public interface Observer{
    public void updateTimer(String stringTimer);
}
