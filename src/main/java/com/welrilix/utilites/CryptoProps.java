package com.welrilix.utilites;

/**
 * One message for CryptoUtil: the plain text, its masked form and the key that unmasks it.
 */
public class CryptoProps {
    /**
     * Start empty, never null, as CryptoUtil reads them unchecked.
     */
    public String RawData = "";
    public String RawDataEncrypted = "";
    public String Key = "";

    public void setRawData(String rawData) {
        RawData = rawData;
    }
}
