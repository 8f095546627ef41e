/*
 * Serializable value holder for a request outcome, with separate flags for a network error and for
 * a known error with its reason text, plus an untyped result. The setters store values as given,
 * and nothing ties the flags to the reason or the data.
 */
package fm.huisheng.hsnewapp.api;

import java.io.Serializable;

public class PostResult implements Serializable{

	private static final long serialVersionUID = 7412856942398399531L;
	private boolean networkError = false;
	private boolean knowError = false;
	private String knowErrorReason;
	/**
	 * Typed as Object, so readers must cast to whatever the producer stored.
	 */
	private Object resultData;
	public boolean isNetworkError() {
		return networkError;
	}
	public void setNetworkError(boolean networkError) {
		this.networkError = networkError;
	}
	public Object getResultData() {
		return resultData;
	}
	public void setResultData(Object resultData) {
		this.resultData = resultData;
	}
	public boolean isKnowError() {
		return knowError;
	}
	public void setKnowError(boolean knowError) {
		this.knowError = knowError;
	}
	public String getKnowErrorReason() {
		return knowErrorReason;
	}
	public void setKnowErrorReason(String knowErrorReason) {
		this.knowErrorReason = knowErrorReason;
	}
}
