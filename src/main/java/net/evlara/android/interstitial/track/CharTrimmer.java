package net.evlara.android.interstitial.track;

/**
 * Trimmer for characters
 * 
 */
class CharTrimmer {

    /**
     * List of chars to trim
     */
    private final String chars;

    public CharTrimmer(String chars) {
        super();
        // A null list trims nothing, since containsChar then never matches.
        if (null == chars) {
            this.chars = "";
        } else {
            this.chars = chars;
        }
    }

    /**
     * Removes leading and trailing chars
     * 
     * @param s String to trim
     * @return trimmed string
     */
    String trim(String s) {
        if (null != s && !"".equals(s)) {
            // Trim beginning
            int begin;
            for (begin = 0; begin < s.length(); begin++) {
                if (!containsChar(s.charAt(begin))) {
                    break;
                }
            }
            // Trim ending
            int end;
            // The loop stops at begin, so "   " becomes "" without end falling below begin.
            for (end = s.length() - 1; end >= begin; end--) {
                if (!containsChar(s.charAt(end))) {
                    break;
                }
            }
            end++;
            // Turns end from the last kept index into the exclusive bound for substring, e.g.
            // "'ab'" gives begin 1, end 3.
            return s.substring(begin, end);
        }

        // Null and empty input both return an empty string, never null.
        return "";
    }

    /**
     * Checks if character is to be trimmed
     * 
     * @param ch Character to check
     * @return true if is to be trimmed
     */
    boolean containsChar(char ch) {
        for (int i = 0; i < this.chars.length(); i++) {
            if (ch == this.chars.charAt(i)) {
                return true;
            }
        }
        return false;
    }
}
