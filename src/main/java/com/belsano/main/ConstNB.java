package com.belsano.main;

public class ConstNB {

	/** When set, every Baidu payment charges 1 cent. */
	public static final boolean DEBUG = false;

	/** NB's forum and user centre pages. */
	public static final String FORUM_URL = "https://bbs.nb.example/forum";
	public static final String USER_CENTER_URL = "https://user.nb.example/center";
}
