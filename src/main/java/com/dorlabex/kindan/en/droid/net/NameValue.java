/*
 * Name and value pair, as sent in form bodies by HttpHelper.
 */
package com.dorlabex.kindan.en.droid.net;

public interface NameValue {
    public String getName();
    public String getValue();
}
