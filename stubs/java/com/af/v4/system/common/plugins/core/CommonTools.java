// Stand-in for the framework's string tools.
package com.af.v4.system.common.plugins.core;

public final class CommonTools {
    private CommonTools() {
    }

    public static String substringAroundFirst(String str, String separator, boolean after, boolean wholeIfMissing) {
        int at = str.indexOf(separator);
        if (at < 0) {
            return wholeIfMissing ? str : "";
        }
        return after ? str.substring(at + separator.length()) : str.substring(0, at);
    }
}
