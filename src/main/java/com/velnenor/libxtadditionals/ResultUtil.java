package com.velnenor.libxtadditionals;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;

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
        if (result1 == ContentExtractor.Result.CANCELED
                || result2 == ContentExtractor.Result.CANCELED) {
            return ContentExtractor.Result.CANCELED;
        }
        switch (result1) {
            case ContentExtractor.Result.UNKNOWN:
            case ContentExtractor.Result.NO_DATA:
                return result2;
            // 5 stays 5 only against another 5 or a 3; anything else degrades to 6.
            case ContentExtractor.Result.SUCCESS:
                if (result2 == ContentExtractor.Result.SUCCESS
                        || result2 == ContentExtractor.Result.NO_DATA) {
                    return ContentExtractor.Result.SUCCESS;
                } else {
                    return ContentExtractor.Result.PARTIAL_SUCCESS;
                }
            case ContentExtractor.Result.PARTIAL_SUCCESS:
                // 6 is sticky once it is the first code, except against a 4.
                return ContentExtractor.Result.PARTIAL_SUCCESS;
            default:
                // Any other first code combined with a 5 becomes 6, matching the symmetric rule
                // above.
                if (result2 == ContentExtractor.Result.SUCCESS) {
                    return ContentExtractor.Result.PARTIAL_SUCCESS;
                }
                return result1;
        }
    }
}
