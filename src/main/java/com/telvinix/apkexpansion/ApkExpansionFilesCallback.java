/*
 * Callback that reports expansion-file success, or failure with an integer error code.
 */
package com.telvinix.apkexpansion;

public interface ApkExpansionFilesCallback {

	public void onSuccess();

	public void onError(int errorCode);

}
