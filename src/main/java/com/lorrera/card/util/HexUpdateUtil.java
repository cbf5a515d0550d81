/*
 * Loads an update image that is stored as pairs of shifted hexadecimal characters and turns it
 * into raw bytes. handleActionFoo reads the whole file through sendData and passes the result to
 * sscanf. sscanf shifts each byte back and uses chartoint to join each pair into one byte.
 */
package com.lorrera.card.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class HexUpdateUtil {

	public static byte[] handleActionFoo(String path) {
		File file=new File(path);
		// A missing path or a directory gives null, as does a read failure.
		if(file.isFile()){
			try (FileInputStream fileInputStream = new FileInputStream(file)) {
				byte[] sendBuf = sendData(fileInputStream);
				if (sendBuf != null) {
					return sscanf(sendBuf);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static byte[] sendData(FileInputStream fileInputStream){
		try {
			int readCount = -1;
			byte[] bytes = new byte[1024];
			int totalLength = 0;
			// The buffer size comes from available() before reading; each 1024-byte read is
			// appended at the running offset.
			byte[] sendBuf=new byte[fileInputStream.available()];
			while ((readCount = fileInputStream.read(bytes)) != -1) {
				System.arraycopy(bytes, 0, sendBuf, totalLength, readCount);
				totalLength += readCount;
			}
			return sendBuf;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] sscanf(byte[] receiveBuffer)
	{
		byte[] temp = null;
		// Two input bytes make one output byte; with an odd length, the last byte is dropped.
		int length = receiveBuffer.length/2;
		temp = new byte [length];
		for (int i=0; i<length; i++) {
			try
			{
				// Makes the byte unsigned (0 to 255) before the fixed offset is subtracted.
				int highChar = (receiveBuffer[i*2] < 0) ? receiveBuffer[i*2]+256 : receiveBuffer[i*2];
				int lowChar = (receiveBuffer[i*2+1] < 0) ? receiveBuffer[i*2+1]+256 : receiveBuffer[i*2+1];
				// The high character becomes the upper nibble. If the shifted bytes are '3' and
				// 'A', the result is 3*16 + 10 = 58.
				temp[i] = (byte) (chartoint((byte) (highChar-150)) *16 + chartoint((byte) (lowChar-150)));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return temp;
	}

	public static byte chartoint(byte temp)
	{
		// Accepts 0-9 and A-F in either case. Any other byte maps to 0 rather than failing.
		switch (temp)
		{
			case '0':
				temp = 0;
				break;
			case '1':
				temp = 1;
				break;
			case '2':
				temp = 2;
				break;
			case '3':
				temp = 3;
				break;
			case '4':
				temp = 4;
				break;
			case '5':
				temp = 5;
				break;
			case '6':
				temp = 6;
				break;
			case '7':
				temp = 7;
				break;
			case '8':
				temp = 8;
				break;
			case '9':
				temp = 9;
				break;
			case 'A':
			case 'a':
				temp = 10;
				break;
			case 'B':
			case 'b':
				temp = 11;
				break;
			case 'C':
			case 'c':
				temp = 12;
				break;
			case 'D':
			case 'd':
				temp = 13;
				break;
			case 'E':
			case 'e':
				temp = 14;
				break;
			case 'F':
			case 'f':
				temp = 15;
				break;
			default:
				temp = 0;
				break;
		}
		return temp;
	}
}
