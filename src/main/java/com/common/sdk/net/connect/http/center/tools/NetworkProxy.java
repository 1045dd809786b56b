/*
 * Chooses an HTTP proxy from the active network's extra info, which getActiveExtraInfo reads from
 * ConnectivityManager. getProxyHost returns a host on PROXY_PORT only when the network is
 * connected and that extra info matches one of four WAP names. In every other case it returns
 * null, meaning no proxy.
 */
package com.common.sdk.net.connect.http.center.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpHost;

public class NetworkProxy {

	// apn constant
	public static final String WAP_APN = "wap";
	public static final String CMNET_APN = "cmnet";
	public static final String CMWAP_APN = "cmwap";
	public static final String CTNET_APN = "ctnet";
	public static final String CTWAP_APN = "ctwap";
	public static final String NET_3G_APN = "3gnet";
	public static final String NET_3G_WAP_APN = "3gwap";
	public static final String UNINET_APN = "uninet";
	public static final String UNIWAP_APN = "uniwap";
	public static final String PROXY_HOST_MAIN = "10.0.0.172";
	public static final String PROXY_HOST_CT = "10.0.0.200";
	public static final String PLACEHOLDER_APN = "xxx";
	// proxy port
	public static final int PROXY_PORT = 80;
	
	public static HttpHost getProxyHost(Context context) {
		if (context == null) {
			return null;
		}
		HttpHost proxy = null;
		
		String activeAPN = getActiveExtraInfo(context);
		
		boolean isNetworkConnected = isNetworkConnected(context);
		// Names compare case-insensitively, so "CMWAP" also matches CMWAP_APN; only CTWAP_APN maps
		// to PROXY_HOST_CT, and the other three map to PROXY_HOST_MAIN.
		if (activeAPN != null && isNetworkConnected) {
			if (activeAPN.equalsIgnoreCase(CMWAP_APN)) {
				proxy = new HttpHost(PROXY_HOST_MAIN, PROXY_PORT);
			} else if (activeAPN.equalsIgnoreCase(CTWAP_APN)) {
				proxy = new HttpHost(PROXY_HOST_CT, PROXY_PORT);
			} else if (activeAPN.equalsIgnoreCase(UNIWAP_APN)) {
				proxy = new HttpHost(PROXY_HOST_MAIN, PROXY_PORT);
			} else if (activeAPN.equalsIgnoreCase(NET_3G_WAP_APN)) {
				proxy = new HttpHost(PROXY_HOST_MAIN, PROXY_PORT);
			}
		}
		return proxy;
	}
	
	/**
	 * Requires a non-null context and returns null when no network is active; isNetworkConnected
	 * likewise returns false in that case.
	 */
	public static String getActiveExtraInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return null == info ? null : info.getExtraInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return null != info && info.isConnected();
	}
}
