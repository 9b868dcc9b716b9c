/*
 * getContext goes through the web view.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the hybrid-app engine's module base class, created with the web view it serves.
 */
public class UZModule {

	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	public Context getContext() {
		return webView.getContext();
	}

}
