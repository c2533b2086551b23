package com.cynetix.framework;

public class Utils {
    /**
     * The keys that the code hides stay hidden: no decoder is part of this source, so the argument
     * is handed on as given.
     */
    public static String decodeString(String encoded) {
        return encoded;
    }
}
