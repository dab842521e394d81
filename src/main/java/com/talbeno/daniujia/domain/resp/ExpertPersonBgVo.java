/*
 * Holds a person's background: profile text, career entries and education entries.
 * EduBgItem.getDegree maps degree codes 1 to 3 to their labels and every other code to "other".
 * Career times here are ints, while ConsultantDetailVo.CareerInfoItem uses longs.
 */
package com.talbeno.daniujia.domain.resp;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

/**
 * 个人背景 
 *
 */
public class ExpertPersonBgVo {

	
	public String profile;
	public int id;
	public List<CareerInfoItem>careerinfo;
	public List<EduBgItem>educationinfo;
	
	
	public class EduBgItem{
		public int degree;
		public String logourl;
		public String speciality;
		public String name;
		public String schoolname;
		public int endtime;
		public int begintime;
		
		/**
		 * 1 本科 2 硕士 3 博士 其他
		 * @return
		 */
		public String getDegree(){
			String ret = null;
			switch (degree) {
			case 1:
				ret = SysUtil.getString(R.string.bachelor);	
				break;
			case 2:
				ret = SysUtil.getString(R.string.master);	
				break;
			case 3:
				ret = SysUtil.getString(R.string.phd);	
				break;
			case 4:
				ret = SysUtil.getString(R.string.other);
				break;
			// Code 4 and any unknown code give the same "other" label.
			default:
				ret = SysUtil.getString(R.string.other);
				break;
			}
			return ret;
		}
	}
	public class CareerInfoItem{
		public int entrytime;
		public String city;
		public int turnovertime;
		public String companyname;
		public String position;
		public String logourl;
		public String name;
		public int current;
	}
}
