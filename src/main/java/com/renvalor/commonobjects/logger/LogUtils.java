/*
 * Formats a label and a value as "label: value", so ("id", 7) gives "id: 7".
 */
package com.renvalor.commonobjects.logger;

public class LogUtils {
    public static String toLabeledString(String label, Object value) {
        return label + ": " + value;
    }
}
