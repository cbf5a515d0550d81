/*
 * Plain holder for one listener call's int code, card type and data.
 */
package com.belvolix.card;

public class CardListenerReData {
    public int resultCode;
    public String resultCardType;
    public String resultData;
}
