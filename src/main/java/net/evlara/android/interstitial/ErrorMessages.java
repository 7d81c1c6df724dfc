/*
 * Maps a server status code to a message for debug logging. The sign is dropped first, so -1000
 * and 1000 give the same text, and unknown codes get generic network advice.
 */
package net.evlara.android.interstitial;

public class ErrorMessages {
	public static String getErrorMessage(int err) {
		String msg = "";
		try {
			// Math.abs does not throw; for Integer.MIN_VALUE the result stays negative and reaches
			// the default message.
			err = Math.abs(err);
		} catch (Throwable e) {
			err = -1;
		}
		switch (err) {
		case 1000:
		case 1002:
			msg = "app not exist";
			break;
		case 1100:
			msg = "package name not bind";
			break;
		case 1200:
			msg = "app status exception";
			break;
		case 1201:
			msg = "app is not commit ";
			break;
		case 1202:
			msg = "app is killing";
			break;
		case 1203:
			msg = "app is not passed";
			break;
		case 2007:
			msg = "";
			break;
		case 2401:
			msg = "the device has request enough ad";
			break;
		case 3208:
			msg = "the device is not register";
			break;
		default:
			msg = "Please check your networks first.If you have any questions, please contact us.";
			break;
		}
		return msg;
	}
}
