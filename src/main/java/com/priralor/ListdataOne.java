/*
 * Holds just a user id, the database key of one picked contact.
 */
package com.priralor;

/**
 * A contact picked for a group: its user id.
 */
public class ListdataOne {
    String key_id;

    public String getKey_id() {
        return key_id;
    }

    public void setKey_id(String key_id) {
        this.key_id = key_id;
    }
}
