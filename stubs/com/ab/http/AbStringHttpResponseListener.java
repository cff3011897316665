// Stand-in for the AndBase framework's AbStringHttpResponseListener: callbacks of one AbHttpUtil request, all on the
// main thread: onStart, then onSuccess or onFailure, then onFinish.
package com.ab.http;

public abstract class AbStringHttpResponseListener {

	public void onStart() {
	}

	public abstract void onSuccess(int statusCode, String content);

	public abstract void onFailure(int statusCode, String content, Throwable error);

	public void onFinish() {
	}
}
