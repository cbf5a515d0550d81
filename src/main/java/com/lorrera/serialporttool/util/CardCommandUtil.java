/*
 * Builds and checks serial frames for the card reader. getCmd wraps a hex payload in the head
 * FAFBFCFD, a two-byte low-first length equal to the payload bytes plus 3, the payload, an XOR
 * check byte over length and payload, and the tail BB. Each frame is therefore 5 bytes longer than
 * its length value. isEnd, isALegalByte and isALegalData test received bytes against that layout.
 * The other helpers convert between hex strings, bytes and little-endian lengths, and the
 * constants are payload codes that callers join before calling getCmd.
 */
package com.lorrera.serialporttool.util;

import android.util.Log;

import com.lorrera.card.util.LoggerUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardCommandUtil {


	private final static String CMD_HEAD = "FAFBFCFD";
	private final static String CMD_END = "BB";
	public final static String CMD_APP = "A1";
	public final static String CMD_BEEP = "A450";
	public final static String CMD_SN = "11";
	public final static String CMD_CVN = "07";
	public final static String CMD_TON = "D6";
	public final static String CMD_BOOT = "D3";
	public final static String CMD_IDFU = "A0";
	public final static String CMD_ODFU = "A3";
	public final static String CMD_CardStatus = "77";
	public final static String CMD_GetCardStatus = "2A";
	public final static String CMD_ADPU = "72";
	public final static String CMD_ColdReset = "74";
	public final static String CMD_WarmReset = "75";
	public final static String CMD_PowerDown = "73";

	public final static String CMD_TypeAPowerOn = "20";
	public final static String CMD_TypeBPowerOn = "21";
	public final static String CMD_ConteCtless_APDU = "22";


	// M1
	public final static String CMD_M1_AUTH = "23";
	public final static String CMD_M1_Read = "24";
	public final static String CMD_M1_Write = "25";
	public final static String CMD_M1_Incval = "26";
	public final static String CMD_M1_Decval = "27";
	public final static String CMD_M1_LoadKey = "28";
	public final static String CMD_M1_GetUID = "29";

	// CPU
	public final static String CMD_REQ = "B0";
	public final static String CMD_SEL = "B1";
	public final static String CMD_READ = "B4";
	public final static String CMD_READ_EX = "B5";
	/**
	 * 查询UID
	 */
	public final static String CMD_UID = "12";
	/**
	 * 带卡状态的查询卡
	 */
	public final static String CMD_Fcard = "A8";
	public final static String CMD_START_CARD = "A800";
	/**
	 * CardServer sends this same payload by joining CMD_Fcard, "01" and "FF".
	 */
	public final static String CMD_CLOSE_CARD = "A801FF";
	public final static String CMD_QUERY_CARD = "A804";
	/**
	 * 读建筑卡
	 */
	public final static String CMD_CARD_JC = "02";
	/**
	 * 读非接卡
	 */
	public final static String CMD_CARD_FJ = "04";
	/**
	 * 读城通卡
	 */
	public final static String CMD_CARD_CT = "08";
	/**
	 * 读二维码
	 */
	public final static String CMD_CARD_SCAN = "10";
	/**
	 * 读身份证
	 */
	public final static String CMD_CARD_IDCARD = "20";
	/**
	 * 读所有卡
	 */
	public final static String CMD_CARD_ALL = "FF";

	/**
	 * 开启串口固件升级
	 */
	public final static String CMD_HEX_UPDATE_START = "D0";

	/**
	 * 关闭串口固件升级
	 */
	public final static String CMD_HEX_UPDATE_END = "D2";
	/**
	 * PSAM卡指令
	 */
	public final static String CMD_PSAM_CARD_1 = "740D";
	public final static String CMD_PSAM_CARD_2 = "740E";

	/**
	 * data must be an even-length hex string. For example, "2420" is 2 bytes, so len is 5 written
	 * as "0500"; the BCC is 05^00^24^20 = 01, which gives FAFBFCFD0500242001BB.
	 */
	public static String getCmd(String data) {
		String len = getLenStr((data.length() / 2) + 3);
		String bcc = getBCC(len + data);
		return CMD_HEAD + len + data + bcc + CMD_END;
	}
	/**
	 * split is case sensitive against the lowercase head. When data begins with the head, the
	 * first element is an empty string, and null comes back if an exception is caught.
	 */
	public static String[] proofGroupData(byte[] data){
		String[] split = null;
		String fixHead = CardCommandUtil.CMD_HEAD.toLowerCase();
		try {
			String encodeStr = DigitalTrans.bytesToHexString(data);
			split = encodeStr.split(fixHead);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return split;
	}

	/**
	 * 校验核心包是否合法
	 * @param data 原数据
	 */
	public static boolean isALegalByte(byte[] data) {
		int allLen = data.length;
		String lenLowHex, lenHighHex;
		String payLoadStr;
		// A zero high byte means byte 4 is used alone; otherwise the high byte is written first,
		// so bytes 20 01 give "0120".
		if (data[5] != 0){
			lenHighHex = String.format("%02x", data[5]);
			lenLowHex = String.format("%02x", data[4]);
			payLoadStr = lenHighHex + lenLowHex;
		} else {
			payLoadStr = String.format("%02x", data[4]);
		}
		int payLoadAlgorism = DigitalTrans.hexStringToAlgorism(payLoadStr);
		if (allLen != payLoadAlgorism + 5){
			// A large mismatched frame has its hex and size written to the log file before false
			// is returned.
			if (payLoadAlgorism > 128){
				LoggerUtil.e_file("返回身份证数据 :"+DigitalTrans.bytesToHexString(data));
				LoggerUtil.e_file("返回身份证数据总长度 :"+allLen);
			}
			return false;
		}
		return true;
	}

	/**
	 * 防止乱码，校验包合法性
	 */
	public static boolean isALegalData(byte[] data) {
		try {
			if (data == null || data.length <= 0) return false;
			String s = DigitalTrans.bytesToHexString(data);
			Pattern pattern = Pattern.compile("^fafbfcfd+(.*?)+");
			Matcher matcher = pattern.matcher(s.toLowerCase());
			if (!matcher.find()){
				return false;
			}
			String lenLowHex, lenHighHex;
			String payLoadStr;
			if (data[5] != 0){
				lenHighHex = String.format("%02x", data[5]);
				lenLowHex = String.format("%02x", data[4]);
				payLoadStr = lenHighHex + lenLowHex;
			} else {
				payLoadStr = String.format("%02x", data[4]);
			}
			int payLoadAlgorism = DigitalTrans.hexStringToAlgorism(payLoadStr);
			// For length 5 the tail is byte 9, the last byte of a 10-byte frame.
			byte endByte = data[4 + payLoadAlgorism];
			if (endByte != (byte)0xBB) return false;//不存在返回包尾
			// (4 + 5 - 1) * 2 = 16 for length 5, the hex index of byte 8. The check is recomputed
			// over hex 8 to 16, the length and payload bytes, as getCmd did.
			int endIndex = (4 + payLoadAlgorism - 1) * 2;//校验位在十六进制串中的下标
			String bcc = getBCC_Low(s.substring(8, endIndex));
			String realBcc = s.substring(endIndex,endIndex + 2);
			// The comparison is case sensitive against a lowercase check value.
			if (bcc.equals(realBcc)) {
				return true;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Looks only at the last byte; null or empty input gives false.
	 */
	public static boolean isEnd(byte[] bytes){
		if (bytes != null && bytes.length > 0){
			byte endByte = bytes[bytes.length - 1];
			if (endByte == (byte)0xBB){
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Joins the arrays in argument order and logs the result as hex; a null element throws.
	 */
	public static byte[] byteMergerAll(byte[]... values) {
		int length_byte = 0;
		for (int i = 0; i < values.length; i++) {
			length_byte += values[i].length;
		}
		byte[] all_byte = new byte[length_byte];
		int countLength = 0;
		for (int i = 0; i < values.length; i++) {
			byte[] b = values[i];
			System.arraycopy(b, 0, all_byte, countLength, b.length);
			countLength += b.length;
		}
		Log.i("lclc", bytes2HexStr(all_byte));
		return all_byte;
	}

	public static int getLenInt(String dataLen) {
		return bytes4ToInt(hexStr2bytes(dataLen));
	}

	/**
	 * Reads bytes 0 and 1 low byte first and ignores any more, so "0C00" gives 12; at least 2
	 * bytes are needed.
	 */
	public static int bytes4ToInt(byte[] data) {
		int s = 0;
		s |=  data[0] & 0xff;// 最低位
		s |= (data[1] & 0xff) << 8;
		return s;
	}

	public static String getLenStr(int data) {
		return bytes2HexStr(intToBytes4L(data));
	}

	/**
	 * Writes the low byte first and keeps two bytes only, so 300 gives 2C 01 and values above
	 * 65535 lose their upper bits.
	 */
	public static byte[] intToBytes4L(int n) {
		byte[] b = new byte[2];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		return b;
	}


	public static String getBCC(String str) {
		return getBCC(hexStr2bytes(str));
	}
	public static String getBCC_Low(String str) {
		return getBCC_Low(hexStr2bytes(str));
	}

	/**
	 * Returns the XOR of all bytes as two uppercase hex digits. An empty array gives "00", and
	 * since XOR cancels, an even count of the same byte adds nothing.
	 */
	public static String getBCC(byte[] data) {
		String bcc = "";
		byte b[] = new byte[1];
		for (int i = 0; i < data.length; i++) {
			b[0] = (byte) (b[0] ^ data[i]);
		}
		bcc = Integer.toHexString(b[0] & 0xFF);
		if (bcc.length() == 1) {
			bcc = "0" + bcc;
		}
		bcc = bcc.toUpperCase();
		return bcc;
	}
	/**
	 * Computes the same XOR as getBCC, in lowercase to match isALegalData's comparison.
	 */
	public static String getBCC_Low(byte[] data) {
		String bcc = "";
		byte b[] = new byte[1];
		for (int i = 0; i < data.length; i++) {
			b[0] = (byte) (b[0] ^ data[i]);
		}
		bcc = Integer.toHexString(b[0] & 0xFF);
		if (bcc.length() == 1) {
			bcc = "0" + bcc;
		}
		bcc = bcc.toLowerCase();
		return bcc;
	}

	/**
	 * Throws if offset plus length runs past the end of buffer.
	 */
	public static String bytes2HexStr(byte[] buffer, int offset, int length) {
		byte[] data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);
		return bytes2HexStr(data);
	}

	/**
	 * Masking after >>> keeps negative bytes to two digits, so (byte)0xBB gives "BB"; null or
	 * empty input gives "".
	 */
	public static String bytes2HexStr(byte[] b) {
		StringBuilder sb = new StringBuilder();
		if (b == null || b.length <= 0) {
			return "";
		}
		char[] digit = new char[2];
		for (int i = 0; i < b.length; i++) {
			digit[0] = Character.forDigit((b[i] >>> 4) & 0x0F, 16);
			digit[1] = Character.forDigit(b[i] & 0x0F, 16);
			sb.append(digit);
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * An odd trailing character is dropped, so "ABC" gives the single byte 0xAB.
	 */
	public static byte[] hexStr2bytes(String s) {
		int nChars = s.length() / 2;
		byte[] bytes = new byte[nChars];
		char[] chars = s.toUpperCase().toCharArray();
		for (int i = 0; i < nChars; i++) {
			bytes[i] = (byte) ( (hexChar2byte(chars[i * 2]) << 4) |  hexChar2byte(chars[i * 2 + 1]));
		}
		return bytes;
	}

	/**
	 * Anything outside 0-9 and A-F gives -1, which in the low position makes the whole byte 0xFF.
	 * The lowercase cases are never reached from hexStr2bytes, which upper-cases first.
	 */
	private static int hexChar2byte(char hc) {
		switch (hc) {
			case '0':
				return 0x0;
			case '1':
				return 0x1;
			case '2':
				return 0x2;
			case '3':
				return 0x3;
			case '4':
				return 0x4;
			case '5':
				return 0x5;
			case '6':
				return 0x6;
			case '7':
				return 0x7;
			case '8':
				return 0x8;
			case '9':
				return 0x9;
			case 'A':
			case 'a':
				return 0xa;
			case 'B':
			case 'b':
				return 0xb;
			case 'C':
			case 'c':
				return 0xc;
			case 'D':
			case 'd':
				return 0xd;
			case 'E':
			case 'e':
				return 0xe;
			case 'F':
			case 'f':
				return 0xf;
		}
		return -1;
	}
}
