/*
 * Name of the shared preferences file and its push-token key.
 */
package org.ralsavik.utils;

public class Const {
    public static final String PREFERENCE_NAME = "ralsavik_preference";
    public static final String PREFERENCE_KEY_FCM_TOKEN = "fcm_token";
}
