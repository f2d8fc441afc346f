/*
 * Lists four fixed event categories: meeting, children, party and other.
 */
package com.apps.bsideme.clientmodule.model;

public enum EventType {
    MEETING, CHILDREN, PARTY, OTHER
}
