package com.solnerel.cookiefactory;

final public class BuildConfig {

	static public final boolean DEBUG = false;
	
}
