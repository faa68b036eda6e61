/*
 * Test double for React Native's Promise that records how a call settled it, for tests to assert
 * on and to print. resolve keeps the value. Every reject overload passes its arguments on to the
 * four-argument one, which keeps code, message and error and drops userInfo.
 */
package com.t2s;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** The host's part of a React Native call: records how the promise was settled. */
public class RecordingPromise implements Promise {
    public Object value;
    public String code;
    public String message;
    public Throwable error;
    /**
     * Tells a pending promise from one resolved with null.
     */
    public boolean settled;

    @Override public void resolve(Object value) { settled = true; this.value = value; }
    @Override public void reject(String code, String message) { reject(code, message, null, null); }
    @Override public void reject(String code, Throwable error) { reject(code, null, error, null); }
    @Override public void reject(String code, String message, Throwable error) { reject(code, message, error, null); }
    @Override public void reject(Throwable error) { reject(null, null, error, null); }
    @Override public void reject(Throwable error, WritableMap userInfo) { reject(null, null, error, userInfo); }
    @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
    @Override public void reject(String code, Throwable error, WritableMap userInfo) { reject(code, null, error, userInfo); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
    @Override public void reject(String code, String message, Throwable error, WritableMap userInfo) {
        settled = true; this.code = code; this.message = message; this.error = error;
    }
    @Override public void reject(String message) { reject(null, message, null, null); }

    @Override public String toString() {
        // Reads as resolved when no code, message or error was set, so a reject with all three
        // null also prints as resolved; e.g. reject("E1", "boom") prints rejected E1 boom.
        return !settled ? "pending" : code == null && message == null && error == null ? "resolved " + value
                : "rejected " + code + " " + (message != null ? message : error);
    }
}
