/*
 * Implements ApiCallback by leaving onSuccess to subclasses and forwarding failure,
 * upload-progress and download-progress events to optional listener objects. Each setter stores
 * one listener, replacing any earlier one, and returns this so calls can be chained. With no
 * listener set, progress events are dropped and failures print their stack trace.
 */
package com.pelratro.webservices.danaserver;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public abstract class ApiCallbackAbstract<T> implements ApiCallback<T>{
	private OnDownloadProgressCallable mOnDownloadProgressCallable;
	private OnFailureCallable mOnFailureCallable;
	private OnUploadProgressCallable mOnUploadProgressCallable;
	
	@Override
	public abstract void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders);
	
	@Override
	public void onFailure(ApiException e, int statusCode, Map responseHeaders){
		// Without a failure listener the exception is not lost: its stack trace goes to standard
		// error.
		if(mOnFailureCallable != null){
			mOnFailureCallable.onFailure(e ,statusCode, responseHeaders);
		}else {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onUploadProgress(long bytesWritten, long contentLength, boolean done){
		// With no listener set, the progress report is ignored.
		if(mOnUploadProgressCallable != null){
			mOnUploadProgressCallable.onUploadProgress(bytesWritten, contentLength, done);
		}
	};
	
	@Override
	public void onDownloadProgress(long bytesRead, long contentLength, boolean done){
		if (mOnDownloadProgressCallable !=null){
			mOnDownloadProgressCallable.onDownloadProgress(bytesRead, contentLength, done);
		}
	}
 
	public interface OnDownloadProgressCallable{
		public void onDownloadProgress(long bytesRead, long contentLength, boolean done);
	}
	
	/**
	 * Passing null clears the listener, so later download events are dropped.
	 */
	public ApiCallbackAbstract<T> setOnDownloadProgressCallback(OnDownloadProgressCallable mOnDownloadProgressCallable) {
		this.mOnDownloadProgressCallable = mOnDownloadProgressCallable;
		return this;
	}
	
	public interface OnUploadProgressCallable{
		public void onUploadProgress(long bytesWritten, long contentLength, boolean done);
	}

	public ApiCallbackAbstract<T> setOnUploadProgressCallback(OnUploadProgressCallable mOnUploadProgressCallable) {
		this.mOnUploadProgressCallable = mOnUploadProgressCallable;
		return this;
	}
	
	public interface OnFailureCallable{
		public void onFailure(ApiException e, int statusCode, Map responseHeaders);
	}
	
	/**
	 * Returning this allows chaining, e.g.
	 * callback.setOnFailureCallback(f).setOnUploadProgressCallback(u).
	 */
	public ApiCallbackAbstract<T> setOnFailureCallback(OnFailureCallable mOnFailureCallable) {
		this.mOnFailureCallable = mOnFailureCallable;
		return this;
	}
}
