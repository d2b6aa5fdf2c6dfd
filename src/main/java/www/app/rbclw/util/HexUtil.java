package www.app.rbclw.util;

/**
 * Hex text conversions for the Bluetooth frames.
 */
public class HexUtil {

	/**
	 * Each hex digit becomes 4 binary digits: "0F" gives "00001111".
	 */
	public static String hexStr2BinStr(String hexStr) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hexStr.length(); i++) {
			String bin = Integer.toBinaryString(Integer.parseInt(hexStr.substring(i, i + 1), 16));
			for (int j = bin.length(); j < 4; j++) {
				sb.append('0');
			}
			sb.append(bin);
		}
		return sb.toString();
	}

	/**
	 * Hex text to bytes, two digits a byte: "2A0F" gives {0x2A, 0x0F}.
	 */
	public static byte[] hexStr2BinArr(String hexStr) {
		byte[] bytes = new byte[hexStr.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
