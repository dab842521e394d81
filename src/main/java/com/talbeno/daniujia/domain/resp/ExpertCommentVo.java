/*
 * Response shape for an expert's service reviews, one CommentItem per review with public fields
 * filled by the JSON parser.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 专家服务评价列表
 */
public class ExpertCommentVo {

	/**
	 * One entry for each review returned.
	 */
	public List<CommentItem> assessments;

	public class CommentItem {
		public String imgurl;
		public String name;
		public float score;			//评分, 满分10
		public String assessment;	//评价内容
		public int assesstime;		//评价时间
		public int servicetime;		//服务时长(分钟)
		public int servcnt;			//服务次数/小时数
		public float totalprice;	//总价
	}
}
