/*
 * Sends parameters on a background thread: builds a query on Config.uniqueIdUrl, appends
 * NetUtils.getUrlParams() and runs a UrlFetcher without setting a callback.
 */
package com.jalvedex.cross.internal;

import com.jalvedex.cross.net.UrlFetcher;
import com.jalvedex.cross.utils.NetUtils;

import java.util.HashMap;

final class UniqueSender extends Thread{
	private HashMap params;
	UniqueSender(HashMap params){
		this.params = params;
	}
	@Override
	public void run() {
		String url = NetUtils.buildQuery(Config.uniqueIdUrl, params);	
		url = url + NetUtils.getUrlParams();
		final UrlFetcher fetcher = new UrlFetcher(NetUtils.toUrl(url));
        fetcher.run();
	}
}
