/*
 * Only public fields, so a database write stores each non-null one as a child.
 */
package com.priralor;

/**
 * A message as it is stored: key_id, msg, time (epoch milliseconds) and the sender's name.
 */
public class UserGroupMessages {
    public String key_id, msg, time, name;
}
