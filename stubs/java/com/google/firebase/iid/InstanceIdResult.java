/*
 * Stand-in for Firebase's instance id result (not served by a registry here).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
