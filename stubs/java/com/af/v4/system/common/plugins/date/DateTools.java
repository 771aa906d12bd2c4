// Stand-in for the framework's date tools.
package com.af.v4.system.common.plugins.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

public final class DateTools {
    private DateTools() {
    }

    public static String getNow2() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static boolean isValidDateTime(String value) {
        for (String pattern : new String[] {"uuuu-MM-dd", "uuuu-MM-dd HH:mm:ss"}) {
            try {
                DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT).parse(value);
                return true;
            } catch (RuntimeException e) {
                // not in this pattern
            }
        }
        return false;
    }
}
