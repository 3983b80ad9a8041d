/*
 * Formats a millisecond count as minutes and zero-padded seconds.
 */
package com.welnorio.looptheloop.util;

public class DateUtil {
	/** ミリ秒を分秒に変換
	 * 
	 * @param millis
	 * @return ミリ秒を分秒に変換した値を返します。
	 */
	public static String toMinuteAndSecond(long millis){
        //ミリ秒を分秒に変換
		long second = millis/1000;
		long minute = second/60;
		second = second %60;
		// For example, 125000 ms gives 125 s, which prints as "2:05".
		return minute + ":" + (second < 10 ? "0" : "") + second;
	}
}
