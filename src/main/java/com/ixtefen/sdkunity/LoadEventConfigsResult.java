/*
 * Event configs for Unity: a result code, an exception message and a raw list of events.
 */
package com.ixtefen.sdkunity;

import java.util.List;

public class LoadEventConfigsResult {
    public int result;
    public String exception;
    public List eventsLessIsMore;
}
