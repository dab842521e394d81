/*
 * Holds a user id and that user's career list. ExpItem is Parcelable, writing and reading its
 * fields in one fixed shared order so a record survives being passed through a Parcel.
 */
package com.talbeno.daniujia.domain.resp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 工作经历
 *
 */
public class ExpertExpVo {
	
	public int userid;
	
	public List<ExpItem>careers;
	
	public static class ExpItem implements Parcelable{
		
		public int id;
		public String city;
		public String position;
		public String companyname;
		public int entrytime;
		public int turnovertime;		//-1 表示至今
		public String logourl;
		public String name;
		public int current;		//1为现任职，0曾任职
		public String positiondesc;		//工作描述
		
		/**
		 * Kept because the explicit Parcel constructor removes the implicit no-argument one.
		 */
		public ExpItem(){
			
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		/**
		 * Writes in the order id, logourl, position, companyname, name, current, entrytime,
		 * turnovertime, city, positiondesc; a new field must go at the same position here and in
		 * the Parcel constructor.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeString(logourl);
			dest.writeString(position);
			dest.writeString(companyname);
			dest.writeString(name);
			dest.writeInt(current);
			dest.writeInt(entrytime);
			dest.writeInt(turnovertime);
			dest.writeString(city);
			dest.writeString(positiondesc);
		}
		
		public ExpItem(Parcel source){
			id = source.readInt();
			logourl = source.readString();
			position = source.readString();
			companyname = source.readString();
			name = source.readString();
			current = source.readInt();
			entrytime = source.readInt();
			turnovertime = source.readInt();
			city = source.readString();
			positiondesc = source.readString();
		}
		
		/**
		 * Required by Android to recreate ExpItem instances and arrays from a Parcel.
		 */
		public static final Creator<ExpItem> CREATOR = new Creator<ExpItem>() {
			
			@Override
			public ExpItem[] newArray(int size) {
				return new ExpItem[size];
			}
			@Override
			public ExpItem createFromParcel(Parcel source) {
				return new ExpItem(source);
			}
		};
		
	}
	
}
