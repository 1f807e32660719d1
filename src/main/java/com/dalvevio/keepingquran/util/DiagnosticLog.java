/*
 * Sends each message to LogUtil.error under the tag DiagnosticLog.
 */
package com.dalvevio.keepingquran.util;

import com.dalvevio.keepingquran.LogUtil;

public class DiagnosticLog {

	public static void log(String message) {
		LogUtil.error("DiagnosticLog", message);
	}
}
