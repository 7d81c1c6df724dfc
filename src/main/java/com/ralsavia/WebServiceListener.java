package com.ralsavia;

/**
 * Interface used for catching flow and error on which execution were stopped during some web service
 */
public interface WebServiceListener {
	/**
	 * For Getting Json Data object after completion of web service function, from where user will get actual data
	 * @param webServiceAction Which webservice as completed
	 * @param responseString Json data
	 */
	void onWebServiceActionComplete(String webServiceAction,String responseString);

}
