/*
 * Returns capture group 1 of the first match of pattern in input, or an empty string when nothing
 * matches.
 */
package braranex.instasaver.dialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

    public static String extractFirstGroup(String input, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(input);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }
}
