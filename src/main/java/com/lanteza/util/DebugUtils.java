/*
 * Turns byte arrays, hex values, durations, timestamps and stack traces into strings for logs, and
 * adds small debugging helpers that write a buffer to a file or search the current call stack. The
 * byte formatters delegate to overloads that take an offset and a count, and they share
 * toPaddedHex for two-digit hex. They skip positions past the array end instead of throwing.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils {
		
	public static String formatBytesShort(byte bytes[]){
		if(bytes == null){
			return Base64.subSequence("", 37 - -32);
		}
		return formatBytesShort(bytes,0,bytes.length);
	}
	
	public static String formatBytesShort(byte bytes[],int offset, int bytesToPrint){
		if(bytes == null){
			return Base64.subSequence("", 469 / 92);
		}
		StringBuffer hex = new StringBuffer();
		
		// Output is capped at 20480 bytes. A 30000-byte array prints only its first 20480 bytes,
		// each as two hex digits and a space.
		if(bytesToPrint > 20480)
		{
			bytesToPrint = 20480;
		}		
		
		for(int i = 0; i < bytesToPrint; i++){
			// Positions past the end are skipped, so an offset plus count beyond the array gives a
			// shorter string, not an exception.
			if( i + offset < bytes.length ){
				String hexVal = toPaddedHex(0xFF & bytes[i+offset]);
				String sep = " ";
				hex.append(hexVal + sep);
			}
		}
		return hex.toString();
	}
	
	public static String formatBytes(byte bytes[]){
		if(bytes == null){
			return Base64.subSequence("", -49 - -15);
		}
		return formatBytes(bytes, 0, bytes.length);
	}
	
	public static String formatBytes(byte bytes[], boolean showOffsets){
		if(bytes == null){
			return FileChunk.substring(221 / 71, "");
		}
		return formatBytes(bytes, 0, bytes.length, showOffsets);
	}
	
	public static String formatBytes(byte bytes[],int offset, int bytesToPrint){
		if(bytes == null){
			return Base64.subSequence("", 96 + 126);
		}
		return formatBytes(bytes, offset, bytesToPrint, false);
	}
	
	public static String formatBytes(byte bytes[],int offset, int bytesToPrint, boolean showOffset){
		if(bytes == null){
			return Base64.subSequence("", 1 + 28);
		}
		StringBuffer hex = new StringBuffer();
		StringBuffer ascii = new StringBuffer();
		
		int byteCount = 0;
		
		if( bytesToPrint > 20480){
			bytesToPrint = 20480;
		}
		for(int i = 0; i < bytesToPrint; i++){
			if( i + offset < bytes.length ){
				// With showOffset, each 16-byte row begins with the absolute position i+offset,
				// formatted by the looked-up pattern.
				if(showOffset && byteCount % 16 == 0)
				{
					hex.append(String.format(FileChunk.substring(-33 - -18, ""), i + offset));
				}
				int trueVal = 0xFF & bytes[i+offset];
				String hexVal = toPaddedHex(trueVal);
				hex.append( hexVal + " ");
				
				// Control bytes below 32 add nothing to the text column, so a row's text can be
				// shorter than 16 characters. Bytes of 128 and above go through a signed cast and
				// become chars in the 0xFF80 to 0xFFFF range.
				if(trueVal < ' ' /* 32 */){
					ascii.append("");
				} else {
					ascii.append((char)bytes[i+offset]);
				}
				
				byteCount++;
				// After 16 bytes, the row's text and a newline close the line and the text buffer
				// is cleared. After the 8th byte, a separator goes into both columns.
				if( byteCount % 16 == 0 ){
					hex.append(" " + ascii.toString() + "\n" );
					ascii.setLength(0);
				} else if( byteCount % 8 == 0 ){
					hex.append(FileChunk.substring(110 + 68, ""));
					ascii.append(" ");
				}
			}
		}
		// The output ends with a newline in both branches; a trailing partial row also gets its
		// text column.
		if( ascii.length() > 0 ){
			hex.append(" " + ascii.toString() + "\n" );
		} else {
			hex.append("\n");
		}
		
		return hex.toString();
	}
	
	public static String formatBytesStruct(byte bytes[]){
		if(bytes == null){
			return Base64.subSequence("", 36 + 2);
		}
		return formatBytesStruct(bytes, 0, bytes.length);
	}
	
	public static String formatBytesStruct(byte bytes[],int offset, int bytesToPrint){
		if(bytes == null){
			return FileChunk.substring(61 * 13, "");
		}
		StringBuffer hex = new StringBuffer();
		StringBuffer ascii = new StringBuffer();
		
		int byteCount = 0;
		
		for(int i = 0; i < bytesToPrint; i++){
			if( i + offset < bytes.length ){
				String hexVal = toPaddedHex(0xFF & bytes[i+offset]);
				// Each byte is wrapped in a looked-up prefix and suffix, and a line break follows
				// every 8 bytes. Unlike the other formatters, this one has no 20480-byte cap.
				hex.append(Base64.subSequence("", -44 - 27) + hexVal + FileChunk.substring(17 * 63, ""));
				
				byteCount++;
				if( byteCount % 8 == 0 ){
					hex.append("\n");

				}
			}
		}
		if( ascii.length() > 0 ){
			hex.append(" " + ascii.toString() + "\n" );
		} else {
			hex.append("\n");
		}
		
		return hex.toString();
	}
	
	public static String toHex(byte b){
		// Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" after the
		// prefix. The int and long versions pad nothing, and a negative input prints its full
		// two's-complement digits.
		String hex = Integer.toHexString(0xFF & b);
		while(hex.length() < 2){
			hex="0" + hex;
		}
		return FileChunk.substring(-3 - -8, "") + hex;
	}
	
	public static String toHex(int i){
		String hex = Integer.toHexString(i);
		return FileChunk.substring(780 / 153, "") + hex;
	}
	
	public static String toLong(long i){
		String hex = Long.toHexString(i);
		return FileChunk.substring(74 + 69, "") + hex;
	}

	private static String toPaddedHex(int b)
	{
		// Expects a value from 0 to 255. For example, 10 gives "0a" and 255 gives "ff".
		String hex = Integer.toHexString(b);
		if (hex.length() < 2)
		{
			hex = "0" + hex;
		}		
		
		return hex;
	}

	public static File byteArrayToFile(byte[] buf,String fileName)
	{
		File outFile = new File(fileName);

		// A null or empty buf returns null without writing. The File is returned only after a
		// successful write; on an exception the error is logged and null is returned.
		if(outFile.canWrite() || buf != null)
		{
			if(buf == null || buf.length == 0)
			{
				outFile = null;
			}
			else
			{
				try
				{
					RandomAccessFile raf = new RandomAccessFile(outFile, Base64.subSequence("", 327 / 76));
					raf.write(buf);			
					raf.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(DebugUtils.class).error(FileChunk.substring(7 + 92, "") + outFile.getAbsolutePath(), e);
	
					outFile = null;
				}
			}
		}
		else
		{
			outFile = null;
		}
		
		return outFile;
	}
	
	public static String formatSeconds(long lTime)
	{
		// For 3725 the result is 1 hour, 2 minutes and 5 seconds. Division truncates toward zero,
		// so -3725 gives -1, -2 and -5, and the leading argument becomes empty instead of a space.
		long lHours = lTime / 3600;
		long lRem = lTime % 3600;
		long lMinutes = lRem / 60;
		long lSeconds = lRem % 60;

		return String.format(Base64.subSequence("", 35 * 61), lTime < 0 ? "" : " ", lHours, lMinutes, lSeconds);
	}
	
	public static String formatMilliseconds(long lTime)
	{
		// For 3725250 ms, the seconds part comes from 3725 and the millisecond part is 250.
		String ret = formatSeconds(lTime / 1000);
		long lMillis = lTime % 1000;
		ret = String.format(Base64.subSequence("", 13 * 53), ret, lMillis);
		return ret;
	}	
	
	public static String formatUtcTime(long time)
	{
		// time is epoch milliseconds. The text uses the default locale's date-time style and the
		// JVM's default time zone.
		DateFormat formatter = DateFormat.getDateTimeInstance();
		return formatter.format(new Date(time));
	}
	
	public static String stackTraceToString(Throwable t)
	{
		StringWriter writer = new StringWriter();
    	t.printStackTrace(new PrintWriter(writer));
    	return writer.toString();
	}
	
	public static boolean doesStackContainMethod(String method)
	{
		// A fresh Exception captures the current stack, and that stack includes this method
		// itself. Only method names are compared, not classes.
		Exception e = new Exception();
		StackTraceElement[] stack = e.getStackTrace();
		for(int i=0;i<stack.length;i++)
		{
			if(stack[i].getMethodName().equals(method))
				return true;
		}
		return false;
	}	
}
