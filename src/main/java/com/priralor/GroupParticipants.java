/*
 * Holds one group member row: a user id and a member type string, with plain getters and setters
 * and no checks on either value.
 */
package com.priralor;

/**
 * A group member: the user id and the member type (Owner or Chatter).
 */
public class GroupParticipants {
    String key_id, p_type;

    public String getKey_id() {
        return key_id;
    }

    public void setKey_id(String key_id) {
        this.key_id = key_id;
    }

    public String getP_type() {
        return p_type;
    }

    public void setP_type(String p_type) {
        this.p_type = p_type;
    }
}
