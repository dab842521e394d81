package com.talbeno.daniujia.listeners;

/**
 * 知识库搜索结果页的搜索通知; passed on to QuestionSearchListener, where the search page listens.
 */
public class KBSearchListener {

	private static KBSearchListener instance;

	public static KBSearchListener get() {
		if (instance == null) {
			instance = new KBSearchListener();
		}
		return instance;
	}

	/**
	 * Holds no listener of its own. Does nothing when no question search listener is set.
	 */
	public void triggerOnKBSearchListener(String content) {
		QuestionSearchListener.get().triggerOnQuestionSearchListener(content);
	}
}
