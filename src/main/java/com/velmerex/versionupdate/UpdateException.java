/*
 * Checked exception that carries an integer error code next to its message, so handlers such as
 * the check observer can branch on the code instead of the text. The constants pair codes with
 * standard messages: the 100s cover network and local storage, file, argument and patch failures,
 * and 201 covers a server-side failure.
 */
package com.velmerex.versionupdate;

public class UpdateException extends Exception {

	private static final long serialVersionUID = 5830394837478276728L;
	
	//网络传送错误
	public static final int ERROR_NETWORK_TRANSMISSION = 101;
	
	//网络未连接
	public static final int ERROR_NETWORK_UNCONNECTED = 102;
	
	//网络未连接错误信息
	public static final String ERROR_MESSAGE_NETWORK_UNCONNECTED = "network unconnected";
	
	//服务器错误
	public static final int ERROR_SERVER = 201;	

	//没有外部存储器错误
	public static final int ERROR_NO_EXTERNAL_MEMORY = 111;
	
	//外部存储器大小小于指定大小，不能下载
	public static final int ERROR_LOW_EXTERNAL_MEMORY_SIZE = 112;
	
	//创建文件错误
	public static final int ERROR_FILE = 113;
	
	//参数错误
	public static final int ERROR_ARGUMENT = 114;
	
	//没有外部存储器错误信息
	public static final String ERROR_MESSAGE_NO_EXTERNAL_MEMORY = "have not external memory";
	
	//外部存储器大小小于指定大小，不能下载错误信息
	public static final String ERROR_MESSAGE_LOW_EXTERNAL_MEMORY_SIZE = "low external memory size";
	
	//创建文件错误
	public static final String ERROR_MESSAGE_FILE = "create file failed";
	
    //补丁错误
    public static final int ERROR_PATCH = 115;   
    
    //补丁错误信息
    public static final String ERROR_MESSAGE_PATCH = "patch new version failed";
	
	/**
	 * Set once by either constructor and returned unchanged by getErrorCode.
	 */
	private int mErrorCode;
	
	public UpdateException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}
	
	/**
	 * Keeps the underlying cause for stack traces while still tagging it with one of the codes
	 * above.
	 */
	public UpdateException(int errorCode, String message, Throwable throwable) {
		super(message, throwable);
		mErrorCode = errorCode;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
}
