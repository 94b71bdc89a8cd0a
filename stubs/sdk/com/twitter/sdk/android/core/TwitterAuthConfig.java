/** Stand-in for the Twitter kit's TwitterAuthConfig: the app's consumer key and secret, which the stand-in needs not. */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
