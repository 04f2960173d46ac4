// Stand-in for anet.channel.util.StringUtils from Umeng's network library (not served).
package anet.channel.util;

public class StringUtils {

    /**
     * True when str is not null and holds something besides white space.
     */
    public static boolean isNotBlank(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
