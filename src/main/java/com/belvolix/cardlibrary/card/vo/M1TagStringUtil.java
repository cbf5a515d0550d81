/*
 * Holds one string constant, M1_WXZ, and no other members.
 */
package com.belvolix.cardlibrary.card.vo;

public class M1TagStringUtil {
    public static final String M1_WXZ = "YXZ";
}
