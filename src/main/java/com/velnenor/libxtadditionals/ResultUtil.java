package com.velnenor.libxtadditionals;

/**
 * Utils for result code merging.
 */
public class ResultUtil {

    /**
     * Simple merging of result codes. A code of 4 in either wins, codes 0
     * and 3 defer to the second code, and the other combinations fall back
     * to 5, 6 or the first code.
     *
     * @param result1 the first result code
     * @param result2 the second result code
     * @return the combined result
     */
    public static int mergeResultCodes(int result1, int result2) {
        // 4 overrides every other code, whichever argument carries it.
        if (result1 == 4
                || result2 == 4) {
            return 4;
        }
        switch (result1) {
            case 0:
            case 3:
                return result2;
            // 5 stays 5 only against another 5 or a 3; anything else degrades to 6.
            case 5:
                if (result2 == 5
                        || result2 == 3) {
                    return 5;
                } else {
                    return 6;
                }
            case 6:
                // 6 is sticky once it is the first code, except against a 4.
                return 6;
            default:
                // Any other first code combined with a 5 becomes 6, matching the symmetric rule
                // above.
                if (result2 == 5) {
                    return 6;
                }
                return result1;
        }
    }
}
