/*
 * Holds search results as two lists: matching knowledge subcategories (id, numeric code, name) and
 * matching questions (id, text).
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class ConsultantSearchResultVo {

	public List<ResultSubcatItem> knowledgelist;
	public List<ResultQuestionItem> kquestionlist;
	
	public class ResultSubcatItem{
		public int id;
		public int subcatcode;
		public String subcatname;
	}
	public class ResultQuestionItem{
		public int id;
		public String quesdesc;
	}
}
