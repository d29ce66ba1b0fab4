/*
 * Carries one callback through which a task or dialog reports which action finished, as one of the
 * integer codes below, and whether the outcome was positive. The owner calls setListener before
 * handing this object to the code that later calls getBTLListener.
 */
package library;

public class BTL{
	
	public static final int LOGOUT = 1;
	public static final int LOGIN = 2;
	public static final int REGISTER = 3;
	public static final int LOGCHECK = 4;
	public static final int NEWCOMMENT = 5;
	public static final int SPOILER = 6;
	public static final int CONTENT_LOADED = 7;
	public static final int WEBVIEW_LOADED = 8;
	public static final int ABUSE_REPORT = 9;

	ConnectionReturn connectionReturn;
	public interface ConnectionReturn{
		public void onBTLCompleted(int task, boolean positive);
	}
	
	public void setListener(ConnectionReturn connectionReturn) {
		this.connectionReturn = connectionReturn;
	}
	
	public ConnectionReturn getBTLListener(){
		return connectionReturn;
	}
}
