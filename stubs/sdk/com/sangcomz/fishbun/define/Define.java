/** Stand-in for FishBun's Define: the request code of the picker result and the extra with the picked paths. */
package com.sangcomz.fishbun.define;

public final class Define {
    public static final int ALBUM_REQUEST_CODE = 27;
    public static final String INTENT_PATH = "intent_path";
}
