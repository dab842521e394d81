/*
 * Lists banners; each carries an activity id, image URL, link URL and title.
 */
package com.talbeno.daniujia.domain;

import java.util.List;

public class BannerItem {
	
	public List<Banners> activityimages;

	public class Banners{
		public String activityid;
		public String imgurl;
		public String linkurl;
		public String title;
	}
}
