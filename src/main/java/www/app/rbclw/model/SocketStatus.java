/*
 * Socket connection states, each paired with a fixed int code. ValueOf turns a code back into its
 * constant and Value returns the code of a constant, so the two map 0 to 5 in both directions.
 */
package www.app.rbclw.model;

public enum SocketStatus {
	Padding(0), Open(1), Close(2), Stop(3), Error(4), ConnectError(5);

	private int value = 0;

	private SocketStatus(int value) {

		this.value = value;

}

/**
 * Codes outside 0 to 5 match no case and return null.
 */
public static SocketStatus ValueOf(int value) {

	SocketStatus result = null;

	switch (value) {

		case 0:
			result = SocketStatus.Padding;
			break;

		case 1:
			result = SocketStatus.Open;
			break;
		case 2:
			result = SocketStatus.Close;
			break;
		case 3:
			result = SocketStatus.Stop;
			break;
		case 4:
			result = SocketStatus.Error;
			break;
		case 5:
			result = SocketStatus.ConnectError;
			break;
	}

	return result;

}

public int Value() {

    return value;

}
}
