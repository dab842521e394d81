/*
 * Bottom dialog with three linked wheels for province, city and district. onCreate parses the XML
 * resource into a Province, City and Area tree and fills the province wheel. It then rebuilds the
 * city and area wheels from the current selections, presetting each from the constructor's names.
 * Changing the province rebuilds both lower wheels, and changing the city rebuilds the districts.
 * Confirm puts the three current names into a string array in a Bundle for the listener.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.ui.views.wheelview.OnWheelChangedListener;
import com.talbeno.daniujia.ui.views.wheelview.WheelView;
import com.talbeno.daniujia.utils.LogUtil;
import com.talbeno.daniujia.utils.SysUtil;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 省市区选择，数据来自 R.xml.province_data：
 * &lt;province name zipcode&gt;&lt;city name zipcode&gt;&lt;district name zipcode/&gt;...
 * 结果为 {省, 市, 区}
 */
public class AddrBottomDlg extends BaseBottomDialog implements View.OnClickListener, OnWheelChangedListener {

	private String mProvince;
	private String mCity;
	private String mArea;

	/**
	 * Filled once by parseData in document order, which is also the wheel order.
	 */
	private List<Province> mProvinces = new ArrayList<Province>();
	private WheelView mProvinceWv;
	private WheelView mCityWv;
	private WheelView mAreaWv;

	/**
	 * province, city and area preset the wheels; they may be null or empty.
	 */
	public AddrBottomDlg(Activity context, String province, String city, String area) {
		super(context, SysUtil.inflate(R.layout.dlg_bottom_choose_addr));
		mProvince = province;
		mCity = city;
		mArea = area;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parseData();

		mProvinceWv = (WheelView) findViewById(R.id.wv_province);
		mCityWv = (WheelView) findViewById(R.id.wv_city);
		mAreaWv = (WheelView) findViewById(R.id.wv_area);

		List<String> names = new ArrayList<String>();
		for (Province p : mProvinces) {
			names.add(p.name);
		}
		mProvinceWv.setAdapter(new ListWheelAdapter(names));
		mProvinceWv.setCurrentItem(names.indexOf(mProvince));
		// Cities are loaded before the preset city is looked up, because indexOfCity reads the
		// province wheel's current item.
		updateCities();
		mCityWv.setCurrentItem(indexOfCity(mCity));
		// Rebuilt again after the city is set, since updateCities filled the districts for the
		// first city.
		updateAreas();
		mAreaWv.setCurrentItem(indexOfArea(mArea));

		// Listeners are attached only after presetting, so setting the initial items runs no
		// onChanged rebuild.
		mProvinceWv.addChangingListener(this);
		mCityWv.addChangingListener(this);

		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	private void parseData() {
		XmlResourceParser parser = getContext().getResources().getXml(R.xml.province_data);
		try {
			Province province = null;
			City city = null;
			// Only start tags matter. Each city attaches to the latest province and each district
			// to the latest city, so the file must nest them in that order.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getAttributeValue(null, "name");
				String code = parser.getAttributeValue(null, "zipcode");
				if ("province".equals(parser.getName())) {
					province = new Province(name, code);
					mProvinces.add(province);
				} else if ("city".equals(parser.getName())) {
					city = new City(name, code);
					province.citys.add(city);
				} else if ("district".equals(parser.getName())) {
					city.areas.add(new Area(name, code));
				}
			}
		} catch (Exception e) {
			// A parse error is logged, and whatever was read up to that point is kept.
			LogUtil.e("AddrBottomDlg", e);
		} finally {
			parser.close();
		}
	}

	private Province curProvince() {
		return mProvinces.get(mProvinceWv.getCurrentItem());
	}

	private City curCity() {
		return curProvince().citys.get(mCityWv.getCurrentItem());
	}

	private int indexOfCity(String name) {
		List<City> citys = curProvince().citys;
		for (int i = 0; i < citys.size(); i++) {
			if (citys.get(i).name.equals(name)) {
				return i;
			}
		}
		// A null or unknown name falls back to the first city.
		return 0;
	}

	private int indexOfArea(String name) {
		List<Area> areas = curCity().areas;
		for (int i = 0; i < areas.size(); i++) {
			if (areas.get(i).name.equals(name)) {
				return i;
			}
		}
		// Same fallback: the first district.
		return 0;
	}

	private void updateCities() {
		List<String> names = new ArrayList<String>();
		for (City c : curProvince().citys) {
			names.add(c.name);
		}
		mCityWv.setAdapter(new ListWheelAdapter(names));
		// The city adapter has changed, so the districts are rebuilt for whichever city the wheel
		// now shows.
		updateAreas();
	}

	private void updateAreas() {
		List<String> names = new ArrayList<String>();
		for (Area a : curCity().areas) {
			names.add(a.name);
		}
		mAreaWv.setAdapter(new ListWheelAdapter(names));
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// 省变了重填市和区，市变了重填区
		if (wheel == mProvinceWv) {
			updateCities();
		} else {
			updateAreas();
		}
	}

	@Override
	public void onClick(View v) {
		// Without a listener, confirm only closes the dialog.
		if (v.getId() == R.id.confirm && mClickListener != null) {
			City city = curCity();
			Bundle b = new Bundle();
			b.putStringArray("com.talbeno.daniujia.extra.PROFILE_ADDR", new String[] { curProvince().name, city.name,
					city.areas.get(mAreaWv.getCurrentItem()).name });
			mClickListener.onOK(b);
		}
		dismiss();
	}
}
