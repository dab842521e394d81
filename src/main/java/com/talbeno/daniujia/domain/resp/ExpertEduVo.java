/*
 * Carries a list of education records. EduItem is Parcelable, so a single record can be passed
 * between Android components, and getDegree maps its degree code to a label resource.
 */
package com.talbeno.daniujia.domain.resp;

import android.os.Parcel;
import android.os.Parcelable;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

/**
 * 教育经历
 * 1.推荐
 * 2.返回
 *
 */
public class ExpertEduVo {

	
	public List<EduItem>educations;
	

	public static class EduItem implements Parcelable{
		public int id;
		public String name;
		public String schoolname;
		public int begintime;
		public int endtime;		
		public int degree;		//1 本科 2 硕士 3 博士 其他
		public String speciality;	//所学专业
		public String logourl;		//学校图片地址

		/**
		 * Needed because declaring the Parcel constructor removes Java's implicit no-argument
		 * constructor.
		 */
		public EduItem(){

		}
		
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
				// Code 4 and every unknown code fall through to the "other" label.
				default:
					ret = SysUtil.getString(R.string.other);
					break;
			}
			return ret;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes in the order id, logourl, name, schoolname, begintime, endtime, degree,
		 * speciality; the Parcel constructor must read in exactly this order, or values land in
		 * the wrong fields.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeString(logourl);
			dest.writeString(name);
			dest.writeString(schoolname);
			dest.writeInt(begintime);
			dest.writeInt(endtime);
			dest.writeInt(degree);
			dest.writeString(speciality);
		}
		
		public EduItem(Parcel source){
			id = source.readInt();
			logourl = source.readString();
			name = source.readString();
			schoolname = source.readString();
			begintime = source.readInt();
			endtime = source.readInt();
			degree = source.readInt();
			speciality = source.readString();
		}
		
		/**
		 * Android requires this public static CREATOR to rebuild EduItem objects and arrays from a
		 * Parcel.
		 */
		public static final Creator<EduItem> CREATOR = new Creator<EduItem>() {
			
			@Override
			public EduItem[] newArray(int size) {
				return new EduItem[size];
			}
			
			@Override
			public EduItem createFromParcel(Parcel source) {
				return new EduItem(source);
			}
		};
	}
}
