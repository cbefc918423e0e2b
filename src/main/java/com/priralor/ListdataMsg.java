/*
 * Holds one chat message as read from the database, plus a checked flag for selection in the list.
 */
package com.priralor;

/**
 * A one-to-one message: its key, the receiver's user id, the text, the time in epoch
 * milliseconds, and whether it is selected.
 */
public class ListdataMsg {
    /**
     * time is System.currentTimeMillis() kept as a decimal string; msgkey_id is the message's own
     * database key.
     */
    String msgkey_id, key_id, msg, time;
    /**
     * Defaults to false, so every freshly read message starts unselected.
     */
    boolean checked;

    public String getMsgkey_id() {
        return msgkey_id;
    }

    public void setMsgkey_id(String msgkey_id) {
        this.msgkey_id = msgkey_id;
    }

    public String getKey_id() {
        return key_id;
    }

    public void setKey_id(String key_id) {
        this.key_id = key_id;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
