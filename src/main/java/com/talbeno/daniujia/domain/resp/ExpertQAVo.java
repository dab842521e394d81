/*
 * Lists an expert's Q&A entries, each with question text, answer text and an id.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 专家问答
 *
 */
public class ExpertQAVo {

	public List<ExpertQAItem>expertques;
	
	public class ExpertQAItem{
		public String answerdesc;
		public String quesdesc;
		public int id;	//问答id或标签id
	}
}
