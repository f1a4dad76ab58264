/*
 * Checks CryptoUtil masking both ways. MaskData must turn the plain text into lowercase hex and
 * leave a key of letters and digits in Key. DeMaskData must recover the exact text from the masked
 * text, SEPARATOR and key followed by a newline. Masking the same text a second time must give
 * different output.
 */
package com.welrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welrilix.utilites.CryptoProps;
import com.welrilix.utilites.CryptoUtil;

import org.junit.Test;

/** The masking that every request and answer goes through. */
public class CryptoUtilTest {

    @Test
    public void maskedTextTravelsInAUrlAndUnmasksToThePlainText() {
        // The text mixes tildes, spaces and a non-ASCII rupee sign, so both the hex check and
        // exact recovery cover multi-byte characters.
        String plain = "1001~s1d~1.0~1~250~9820012345~Tata Docomo~Topup~Rs. 5 ₹";
        CryptoProps sent = new CryptoProps();
        sent.setRawData(plain);
        String masked = CryptoUtil.MaskData(sent);
        assertTrue(masked.matches("[0-9a-f]+"));
        assertTrue(sent.Key.matches("[A-Za-z0-9]+"));

        CryptoProps received = new CryptoProps();
        // The trailing newline is part of the input, and the recovered text must still equal the
        // plain text without it.
        received.RawDataEncrypted = masked + CryptoUtil.SEPARATOR + sent.Key + "\n";
        assertEquals(plain, CryptoUtil.DeMaskData(received));

        CryptoProps again = new CryptoProps();
        again.setRawData(plain);
        assertNotEquals(masked, CryptoUtil.MaskData(again)); // a fresh key each time
    }
}
