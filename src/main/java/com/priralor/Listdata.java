/*
 * Holds one contact row for the contacts list: a display name and the contact's user id, taken
 * from the database key.
 */
package com.priralor;

/**
 * A contact row: the contact's name and user id.
 */
public class Listdata {
    String name, key_id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey_id() {
        return key_id;
    }

    public void setKey_id(String key_id) {
        this.key_id = key_id;
    }
}
