/*
 * JUnit checks of BankUtils and StringUtils: card type and check digit, card expiry against a
 * given date, Spanish account control digits, NIF and CIF validation, and string escaping, digest,
 * number formatting, joining and character filtering.
 */
package com.pelravex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/** Bank card and account checks, and the string helpers (NIF/CIF, escaping, digest). */
public class BankAndStringUtilsTest {

    @Test
    public void tellsCardTypeAndChecksLuhnDigit() {
        assertEquals(BankUtils.VISA, BankUtils.getCCType("4111111111111111"));
        assertEquals(BankUtils.AMEX, BankUtils.getCCType("378282246310005"));
        assertEquals(BankUtils.MASTER, BankUtils.getCCType("5555555555554444"));
        assertEquals(BankUtils.DISCOVER, BankUtils.getCCType("6011111111111117"));
        assertEquals(BankUtils.JCB, BankUtils.getCCType("3530111333300000"));
        // Same number as the VISA case with the last digit changed, so only the check digit fails;
        // the next cases reject a letter, an unknown first digit, a short number and null.
        assertEquals(BankUtils.NOT_VALID, BankUtils.getCCType("4111111111111112"));
        assertEquals(BankUtils.NOT_VALID, BankUtils.getCCType("41111111111111x1"));
        assertEquals(BankUtils.NOT_VALID, BankUtils.getCCType("9111111111111111"));
        assertEquals(BankUtils.NOT_VALID, BankUtils.getCCType("411111111"));
        assertEquals(BankUtils.NOT_VALID, BankUtils.getCCType(null));
    }

    @Test
    public void checksCardExpiry() throws Exception {
        Date limit = DateTimeUtils.getDate("ddMMyyyy", 15, 6, 2024);
        // Expiring in the limit's own month still counts as valid, while the month before does
        // not.
        assertTrue(BankUtils.checkCCExpiry(6, 2024, limit));
        assertTrue(BankUtils.checkCCExpiry(1, 2025, limit));
        assertFalse(BankUtils.checkCCExpiry(5, 2024, limit));
        assertFalse(BankUtils.checkCCExpiry(12, 2023, limit));
        // Without a limit the current date is used, so December 2023 is expected to have expired.
        assertFalse(BankUtils.checkCCExpiry(12, 2023));
    }

    @Test
    public void checksAccountControlDigits() {
        // Placing 45 between the 8-digit bank and branch part and the account gives the 20-digit
        // number checked next; 46 in that place fails.
        assertEquals(45, BankUtils.getControlDigits("21000418", "0200051332"));
        assertTrue(BankUtils.checkControlDigit("21000418450200051332"));
        assertTrue(BankUtils.checkControlDigit("00000000050000000001"));
        assertFalse(BankUtils.checkControlDigit("21000418460200051332"));
        assertFalse(BankUtils.checkControlDigit("2100041845"));
    }

    @Test
    public void validatesNifAndCif() {
        assertEquals("Z", StringUtils.getNIFLetter(12345678));
        // Lowercase letters are accepted, and a leading X is rejected by validateNIF.
        assertTrue(StringUtils.validateNIF("12345678z"));
        assertFalse(StringUtils.validateNIF("12345678A"));
        assertFalse(StringUtils.validateNIF("X2345678Z"));
        assertTrue(StringUtils.validateCIF("A58818501"));
        assertTrue(StringUtils.validateCIF("p2800000h"));
        assertFalse(StringUtils.validateCIF("A58818502"));
        assertFalse(StringUtils.validateCIF("P2800000J"));
        assertFalse(StringUtils.validateCIF("A5881850"));
    }

    @Test
    public void escapesDigestsAndFormats() {
        assertEquals("a&lt;b&amp;c&gt;", StringUtils.escapeXML("a<b&c>"));
        assertEquals("1 &lt; 2<br/>fin", StringUtils.escapeHTML("1 < 2\nfin"));
        // The expected value is the SHA-1 digest of abc, so digest returns raw bytes, hex-encoded
        // here.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new String(Hex.encode(StringUtils.digest("abc"))));
        assertEquals("1234.50", StringUtils.convertDoubleToString(1234.5, "0.00"));
        assertEquals("a, b", StringUtils.getAsSeparatedString(Arrays.asList("a", "b"), ", "));
        assertEquals("attachment; filename=acta.pdf", StringUtils.getContentDispositionHttpResponseHeaderValue("acta.pdf"));
        // Extra allowed chars come in the third argument, the boolean admits capitals, and an
        // empty string fails.
        assertTrue(StringUtils.containsOnlyValidChars("doc-1", false, "-"));
        assertTrue(StringUtils.containsOnlyValidChars("Doc1", true, null));
        assertFalse(StringUtils.containsOnlyValidChars("Doc1", false, null));
        assertFalse(StringUtils.containsOnlyValidChars("doc_1", false, "-"));
        assertFalse(StringUtils.containsOnlyValidChars("", true, null));
    }
}
