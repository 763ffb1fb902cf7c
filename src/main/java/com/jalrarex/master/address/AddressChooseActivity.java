/*
 * Walks the user through three list levels, province, city and district, read once from the
 * City.xml asset, and then appends the typed detail address. level counts the filled slots of
 * chosen and drives everything: showLevel fills the one shared items list from provinces, regions
 * or districts, an item tap fills the next slot, back empties slots, and OK needs all three. The
 * header text above the list always shows the choice so far.
 */
package com.jalrarex.master.address;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.xml.sax.Attributes;

import base.SaxCityParser;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择收货地址: 依次选择省、市、区(来自assets/City.xml), 再填写详细地址。
 * Returns RESULT_OK with the String extra "address".
 */
public class AddressChooseActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private final String TAG = "AddressChooseActivity";

	private TextView address_map_top_tv;
	private ListView address_choose_listview;
	private EditText keyWord;

	/** 省 -> 市 */
	private Map<String, List<String>> regions = new HashMap<String, List<String>>();
	/** "省/市" -> 区 */
	private Map<String, List<String>> districts = new HashMap<String, List<String>>();
	private List<String> provinces = new ArrayList<String>();

	/** 已选的省、市、区, level为已选的个数 */
	private String[] chosen = new String[3];
	private int level = 0;
	private List<String> items = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_choose);
		initView();
		initData();
	}

	private void initView() {
		showTopView(true);
		setTopTitleText("选择地址");
		getTopLeftImageView().setOnClickListener(this);
		address_map_top_tv = (TextView) findViewById(R.id.address_map_top_tv);
		address_choose_listview = (ListView) findViewById(R.id.address_choose_listview);
		keyWord = (EditText) findViewById(R.id.keyWord);
		findViewById(R.id.tv_ok).setOnClickListener(this);
		adapter = new ArrayAdapter<String>(this, R.layout.city_list_item1, R.id.tv_city, items);
		address_choose_listview.setAdapter(adapter);
		address_choose_listview.setOnItemClickListener(this);
	}

	private void initData() {
		try {
			// The shared city parser reads provinces and cities; the districts under each city are
			// collected alongside it.
			SaxCityParser parser = new SaxCityParser() {
				// Parser state kept across SAX callbacks: the province and city currently open, so
				// each district lands under its own "province/city" key.
				private String province, cityKey;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					super.startElement(uri, localName, qName, attributes);
					if ("province".equals(qName)) {
						province = attributes.getValue("name");
					} else if ("city".equals(qName)) {
						// The key includes the province, so the same city name under two provinces
						// gives two separate district lists.
						cityKey = province + "/" + attributes.getValue("name");
						districts.put(cityKey, new ArrayList<String>());
					} else if ("district".equals(qName)) {
						districts.get(cityKey).add(attributes.getValue("name"));
					}
				}
			};
			regions = parser.parse(getAssets().open("City.xml"));
			provinces.addAll(regions.keySet());
		} catch (Exception e) {
			// On a read or parse failure the error is only logged, and showLevel still runs with
			// whatever provinces were collected, possibly none.
			LogUtil.e(TAG, e.toString());
		}
		showLevel();
	}

	/** 显示当前级别可选的列表和已选的地区 */
	private void showLevel() {
		items.clear();
		// Any level from 2 up lists the districts of the chosen city, looked up with the same
		// "province/city" key that initData built.
		if (level == 0) {
			items.addAll(provinces);
		} else if (level == 1) {
			items.addAll(regions.get(chosen[0]));
		} else {
			items.addAll(districts.get(chosen[0] + "/" + chosen[1]));
		}
		adapter.notifyDataSetChanged();
		address_map_top_tv.setText(level == 0 ? "请选择省份" : getRegion());
	}

	/** 已选地区, 直辖市不重复市名, 例: 北京市东城区 */
	private String getRegion() {
		StringBuilder region = new StringBuilder();
		for (int i = 0; i < level; i++) {
			if (i == 1 && chosen[1].equals(chosen[0])) {
				continue;
			}
			region.append(chosen[i]);
		}
		return region.toString();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Example: with 广东省 chosen (level 1), tapping 广州市 stores it in chosen[1], raises level to
		// 2, and the district list of 广东省/广州市 is shown next.
		if (level < 3) {
			chosen[level] = items.get(position);
			level++;
		} else {
			// A district is already chosen: tapping another one replaces it.
			chosen[2] = items.get(position);
		}
		if (level < 3) {
			showLevel();
		} else {
			address_map_top_tv.setText(getRegion());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_iv_left:
				onBackPressed();
				break;
			case R.id.tv_ok:
				// OK needs all three levels chosen; the detail text may be left empty.
				if (level < 3) {
					AppUtil.makeText(getApplicationContext(), "请选择省市区");
				} else {
					Intent intent = new Intent();
					// The trimmed detail text is joined straight onto the region with no
					// separator.
					intent.putExtra("address", getRegion() + keyWord.getText().toString().trim());
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first steps up one level of the choice, then leaves.
		if (level > 0) {
			level--;
			// Example: from level 3 (district chosen) back clears chosen[2] and then chosen[1],
			// leaving level 1 and the city list; from level 2 it clears chosen[1] only, which also
			// shows the city list.
			chosen[level] = null;
			// After a district was chosen, its list is still shown: step back to the cities.
			if (level == 2) {
				level--;
				chosen[level] = null;
			}
			showLevel();
		} else {
			super.onBackPressed();
		}
	}
}
