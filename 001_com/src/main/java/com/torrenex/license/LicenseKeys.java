/*
 * Checks license key strings and totals their license counts. A key is either permanent
 * (F-<product>-<n>-<field>-<checksum>) or timed
 * (E-<product>-<n>-<field>-<yyyy.MM.dd>-<n>-<checksum>). validateKey matches one of the two
 * regexes. verifyKey then checks the product prefix and version, compares the trailing checksum
 * with a CRC32-based value computed over the rest of the key, and, for timed keys, compares the
 * expiry with now. parseKeys validates user input piece by piece, while summarize folds stored
 * keys into a LicenseSummary of count, unlimited flag and fallback flag. Every rejection is an
 * IllegalArgumentException carrying a user-facing message.
 */
package com.torrenex.license;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.slf4j.Logger;

public class LicenseKeys
{
    private static final String PREFIX_V2 = "2";
    private static final String PREFIX_V3 = "3";
    private static final String PREFIX_V5 = "5";
    /**
     * Group 1 is the key without its checksum (the text the checksum is computed over), group 2
     * the product digits, group 3 the checksum.
     */
    private static final Pattern PERMANENT_PATTERN = Pattern.compile("(F-(\\d+)-\\d+-[^-]+)-(.*)");
    /**
     * Group 1 includes the date and the trailing number, so both are covered by the checksum;
     * groups 3 to 5 are the date parts and group 7 is the checksum, while group 6 only feeds group
     * 1.
     */
    private static final Pattern TIMED_PATTERN = Pattern.compile("(E-(\\d+)-\\d+-[^-]+-(\\d{4})\\.(\\d{2})\\.(\\d{2})-(\\d+))-(.*)");
    /**
     * One set serves versions 1 to 3 and the other every other version; each salt contributes one
     * CRC segment, so either set yields a two-segment checksum.
     */
    private static final String[] PRIMARY_SALTS = { "SALT_PLACEHOLDER_1", "SALT_PLACEHOLDER_2" };
    private static final String[] SECONDARY_SALTS = { "SALT_PLACEHOLDER_3", "SALT_PLACEHOLDER_4" };

    /**
     * Captures the number after the product, which summarize adds up as the key's license count.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("[FE]-\\d+-(\\d+)");

    private LicenseKeys()
    {
        // static methods only
    }

    /**
     * Splits on any run of whitespace and drops empty pieces, so "  K1\nK2 " gives [K1, K2]. It
     * throws on empty input, on the first invalid piece, or on a piece already in existingKeys,
     * which may be null.
     */
    public static List<String> parseKeys(String s, List<String> existingKeys) throws IllegalArgumentException
    {
        ArrayList<String> keys = Lists.newArrayList(Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().trimResults().split(s));
        if (keys.isEmpty())
        {
            throw new IllegalArgumentException("No key was specified");
        }
        for (String key : keys)
        {
            validateKey(key);
            if (existingKeys != null && existingKeys.contains(key))
            {
                throw new IllegalArgumentException("The key " + key + " has already been added.");
            }
        }
        return keys;
    }

    /**
     * Returns 0 when the pattern is absent or the number overflows int, so such a key adds nothing
     * to a count.
     */
    private static int parseVersion(String key)
    {
        Matcher matcher = VERSION_PATTERN.matcher(key);
        if (matcher.find())
        {
            try
            {
                return Integer.parseInt(matcher.group(1));
            }
            catch (NumberFormatException e)
            {
                // ignore
            }
        }
        return 0;
    }

    /**
     * Tries the permanent format first, then the timed one; if neither matches, or the date digits
     * fail to parse, the wrong-format exception at the end is thrown.
     */
    public static void validateKey(String s) throws IllegalArgumentException
    {
        Matcher matcher = PERMANENT_PATTERN.matcher(s);
        if (matcher.matches())
        {
            verifyKey(s, matcher.group(1), matcher.group(2), matcher.group(3), null);
            return;
        }
        matcher = TIMED_PATTERN.matcher(s);
        if (matcher.matches())
        {
            String prefix = matcher.group(1);
            String product = matcher.group(2);
            String year = matcher.group(3);
            String month = matcher.group(4);
            String day = matcher.group(5);
            String key = matcher.group(7);
            try
            {
                // The expiry is local midnight after the given date, so a key dated D stays valid
                // until 00:00 on D+1.
                Calendar expiry = Calendar.getInstance();
                expiry.set(Calendar.YEAR, Integer.parseInt(year));
                // Calendar months are zero-based, so key month 1 becomes 0.
                expiry.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                expiry.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
                expiry.set(Calendar.HOUR_OF_DAY, 0);
                expiry.set(Calendar.MINUTE, 0);
                expiry.set(Calendar.SECOND, 0);
                // Adding to DAY_OF_YEAR rolls over month and year ends correctly.
                expiry.add(Calendar.DAY_OF_YEAR, 1);

                verifyKey(s, prefix, product, key, expiry.getTime());
                return;
            }
            catch (NumberFormatException e)
            {
                // Falls through to the wrong-format exception below.
                e.printStackTrace();
            }
        }
        throw new IllegalArgumentException("The key " + s + " has the wrong format.");
    }

    /**
     * The first character of product selects the key generation, and the remaining digits are the
     * version.
     */
    private static void verifyKey(String s, String keyBlueprint, String product, String key, Date expiryDate) throws IllegalArgumentException
    {
        if (product.length() < 2)
        {
           throw new IllegalArgumentException("The key " + s + " is invalid. Please check for typos.");
        }
        // Generation-5 keys count as timed even in the permanent format, which carries no expiry
        // date.
        boolean isV5 = product.startsWith(PREFIX_V5);
        if (!product.startsWith(PREFIX_V2) && !product.startsWith(PREFIX_V3) && !isV5)
        {
            throw new IllegalArgumentException("The key " + s + " belongs to a different product.");
        }
        int productVersion = 0;
        boolean isTimedLicense = isV5 || expiryDate != null;
        try
        {
            // product is all digits here, so the only parse failure is an int overflow, which is
            // reported as a typo.
            productVersion = Integer.parseInt(product.substring(1));
            // Permanent keys need version exactly 4, timed ones at most 4: product "24" passes as
            // permanent and "25" fails; "34" passes as timed and "35" fails.
            if ((!isTimedLicense && 4 != productVersion) || (isTimedLicense && 4 < productVersion))
            {
                throw new IllegalArgumentException("The key " + s + " belongs to torrenex version " + productVersion + ".");
            }
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("The key " + s + " is invalid. Please check for typos.");
        }

        // The salt set follows the version: 1 to 3 use the primary salts, and 4 (or 0) uses the
        // secondary ones.
        if (!key.equals(checksum(keyBlueprint, saltsForVersion(productVersion))))
        {
            throw new IllegalArgumentException("The key " + s + " is invalid. Please check for typos.");
        }

        // Only keys in the timed format have a date, so generation-5 keys in the permanent format
        // never expire here.
        if (expiryDate != null && expiryDate.before(new Date()))
        {
            throw new IllegalArgumentException("The key " + s + " has expired.");
        }
    }

    private static String[] saltsForVersion(int version)
    {
        switch (version)
        {
            case 1:
            case 2:
            case 3:
                return PRIMARY_SALTS;
            default:
                return SECONDARY_SALTS;
        }
    }

    /**
     * For each salt, takes the CRC32 of the input bytes followed by the salt bytes (platform
     * default charset), writes it in base 32 without padding (at most 7 digits), and maps 0, 1, o
     * and l to w, y, x and z. Segments are joined in salt order.
     */
    private static String checksum(String input, String[] salts)
    {
        StringBuilder sb = new StringBuilder();
        CRC32 crc = new CRC32();
        for (String salt : salts)
        {
            // Reset so each segment depends only on the input and its own salt.
            crc.reset();
            crc.update(input.getBytes());
            crc.update(salt.getBytes());
            String s = Long.toString(crc.getValue(), 32);
            for (int j = 0; j < s.length(); j++)
            {
                char ch = s.charAt(j);
                switch (ch)
                {
                    case '0':
                        ch = 'w';
                        break;
                    case '1':
                        ch = 'y';
                        break;
                    case 'o':
                        ch = 'x';
                        break;
                    case 'l':
                        ch = 'z';
                        break;
                    default:
                        break;
                }
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * A permanent generation-2 key or any timed key; summarize treats either as an unlimited
     * count.
     */
    private static boolean isV2OrTimed(String key)
    {
        return key.startsWith("F-2") || key.startsWith("E-");
    }

    /**
     * A permanent generation-5 key, whose count is used only when nothing else supplies one.
     */
    private static boolean isFallbackKey(String key)
    {
        return key.startsWith("F-5");
    }

    /**
     * Text after a tab is a description and is cut off first; invalid keys are logged when a
     * logger is given, then skipped. For example, valid keys with counts 3 and 2 give 5, while any
     * F-2 or E- key turns the total into Integer.MAX_VALUE.
     */
    public static LicenseSummary summarize(Collection<String> keys, boolean validate, Logger logger)
    {
        int licenseCount = 0;
        int fallbackLicenseCount = 0;
        boolean isV2OrTimedLicense = false;
        for (String key : keys)
        {
            int desc = key.indexOf('\t');
            if (desc > -1)
            {
                key = key.substring(0, desc);
            }
            try
            {
                if (validate)
                {
                    validateKey(key);
                }
                if (isFallbackKey(key))
                {
                    fallbackLicenseCount = parseVersion(key);
                }
                else
                {
                    licenseCount += parseVersion(key);
                }
                isV2OrTimedLicense = isV2OrTimedLicense || isV2OrTimed(key);
            }
            catch (IllegalArgumentException e)
            {
                if (logger != null)
                {
                    logger.error(e.getMessage());
                }
            }
        }

        if (isV2OrTimedLicense)
        {
            licenseCount = Integer.MAX_VALUE;
        }
        // With only fallback keys valid, e.g. one F-5 key with count 1, the result is count 1 with
        // fallback true.
        boolean isFallbackLicense = licenseCount == 0 && fallbackLicenseCount > 0;
        if (isFallbackLicense)
        {
            licenseCount = fallbackLicenseCount;
        }
        // The second argument is the unlimited flag, which callers read through getPermanent.
        return new LicenseSummary(licenseCount, isV2OrTimedLicense, isFallbackLicense);
    }

    public static class LicenseSummary
    {
        private final int licenseCount;
        private final boolean permanent;
        private boolean fallback;

        public LicenseSummary(int licenseCount, boolean permanent, boolean fallback)
        {
            this.permanent = permanent;
            this.licenseCount = licenseCount;
            this.fallback = fallback;
        }

        public int getLicenseCount()
        {
            return licenseCount;
        }

        public boolean getPermanent()
        {
            return permanent;
        }

        public boolean getFallback()
        {
            return fallback;
        }
    }
}
