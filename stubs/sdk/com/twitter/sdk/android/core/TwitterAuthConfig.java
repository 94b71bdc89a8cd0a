/** Stand-in for the Twitter kit's TwitterAuthConfig: takes the app's consumer key and secret, which the stand-in sign-in does not use. */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
