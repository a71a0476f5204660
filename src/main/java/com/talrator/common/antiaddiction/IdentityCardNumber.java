package com.talrator.common.antiaddiction;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * An 18-character resident identity card number: 17 digits, then a check digit or X.
 */
public class IdentityCardNumber {

    /**
     * One weight for each of characters 0 to 16. The weights add up to 100, so the sum is at most
     * 900.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /**
     * Indexed by sum % 11. For example, a sum of 189 gives 189 % 11 = 2, so the check character
     * must be X.
     */
    private static final String CHECK_CHARACTERS = "10X98765432";

    private final String id;

    private IdentityCardNumber(String id) {
        this.id = id;
    }

    /**
     * @throws IllegalArgumentException when the format, the birth date (characters 6-13) or the
     *                                  ISO 7064 MOD 11-2 check character is wrong
     */
    public static IdentityCardNumber fromId(String id) {
        // Checked first, so that the substring and the digit arithmetic below only ever see 17
        // digits. A lowercase x is rejected.
        if (id == null || !id.matches("\\d{17}[\\dX]")) {
            throw new IllegalArgumentException("Identity card number must be 17 digits and a digit or X");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing rejects a month 13 or a 30 February instead of rolling it into a
        // later date.
        format.setLenient(false);
        try {
            format.parse(id.substring(6, 14));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Identity card number has no valid birth date");
        }
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        if (CHECK_CHARACTERS.charAt(sum % 11) != id.charAt(17)) {
            throw new IllegalArgumentException("Identity card number has a wrong check character");
        }
        return new IdentityCardNumber(id);
    }
}
