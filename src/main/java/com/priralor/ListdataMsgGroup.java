/*
 * Adds the sender's display name to a message, for group chats where several people write.
 */
package com.priralor;

/**
 * A group message: a one-to-one message's fields, with the sender's name.
 */
public class ListdataMsgGroup extends ListdataMsg {
    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
