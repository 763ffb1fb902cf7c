/*
 * Full-screen-width popup for picking a city in two steps. showDialog parses City.xml from assets
 * into a map from each province to its cities and lists the provinces. Tapping a province puts its
 * name in the title and swaps the list to that province's cities. Tapping a city passes it to the
 * callback and closes the popup. Both adapters read the map, the city list and the list view from
 * shared fields, so they only work after showDialog has run.
 */
package com.jalrarex.common;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import base.SaxCityParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CitySelect {
    /**
     * Province names in the map's key order. RegionsAdapter's rows read this field directly.
     */
    private String[] provinces;
    private Map<String, List<String>> regions;
    /**
     * Cities of the last tapped province, cleared and refilled on each tap and read live by
     * CityAdapter.
     */
    private List<String> citys;
    private Context context;
    int width;
    int height;
    /**
     * Pixels subtracted from the popup height and also used as its y offset.
     */
    int topOffset;
    private PopupWindow popupWindow;
    private TextView tv_cityName;
    private ListView mListView;
    RegionsAdapter adapter;
    private String selectCity = "";
    /**
     * Must be set before a city is tapped, since the city row's click invokes it directly.
     */
    OnCoallBack mCoallBack = null;

    public void setOnCoallBack(OnCoallBack mCoallBack) {
        this.mCoallBack = mCoallBack;
    }

    public interface OnCoallBack {
        void succeed(String city);
    }

    public CitySelect(Context context, int width, int height, int topOffset) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.topOffset = topOffset;
        citys = new ArrayList<>();
    }

    public void showDialog(View view, String locationCity) {
        View popuView = View.inflate(context, R.layout.pop_choice_region, null);
        ImageView iv_Back = (ImageView) popuView.findViewById(R.id.iv_title_back);
        iv_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        tv_cityName = (TextView) popuView.findViewById(R.id.tv_city_name);
        mListView = (ListView) popuView.findViewById(R.id.lv_city);
        // locationCity must not be null. An empty value hides the name view, though the
        // placeholder text is still set on it.
        if (locationCity.equals("")) {
            locationCity = "定位失败";
            tv_cityName.setVisibility(View.GONE);
        }

        tv_cityName.setText(locationCity);
        InputStream is;
        try {
            is = context.getAssets().open("City.xml");
            SaxCityParser parser = new SaxCityParser();
            regions = parser.parse(is);
            // The stream is closed only after a successful parse.
            is.close();
        } catch (Exception e) {
            // A failed load is only logged, and regions keeps whatever it held before.
            LogUtil.e("", e.getMessage());
        }
        // Province order follows the key order of the map the parser returns.
        Object[] objects =  regions.keySet().toArray();
        provinces = new String[objects.length];
        for (int i = 0; i < objects.length; i++) {
            provinces[i] =  objects[i].toString();
        }
        adapter = new RegionsAdapter(provinces);
        mListView.setAdapter(adapter);
        showFullPopupWindow(view, popuView);
    }

    private void showCity() {
        CityAdapter mCityAdapter = new CityAdapter();
        mListView.setAdapter(mCityAdapter);
        // The city adapter replaces the province adapter on the same list view, so the province
        // list does not come back in this popup.
        adapter.notifyDataSetChanged();
    }

    private void showFullPopupWindow(View v, View view) {
        // The last argument makes the popup focusable, so the back key can close it.
        popupWindow = new PopupWindow(view, width, height - topOffset, true);
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, topOffset);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    class RegionsAdapter extends BaseAdapter {
        String[] strings;

        public RegionsAdapter(String[] strings) {
            this.strings = strings;
        }

        @Override
        public int getCount() {
            // strings is the same array as provinces.
            return null == strings ? 0 : strings.length;
        }

        @Override
        public Object getItem(int i) {
            return strings[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final String province = provinces[i];
            // A new row is inflated each time; the recycled view is not used.
            View itemView = View.inflate(context, R.layout.city_list_item1, null);
            TextView tv_city = (TextView) itemView.findViewById(R.id.tv_city);
            tv_city.setText(province);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_cityName.setText(province);
                    // The tapped province's cities replace the previous list before the adapter is
                    // swapped.
                    citys.clear();
                    Object[] objects = regions.get(province).toArray();
                    for (Object ob : objects) {
                        citys.add(ob.toString());
                    }
                    showCity();
                }
            });
            return itemView;
        }

    }
    class CityAdapter extends BaseAdapter {
        public CityAdapter() {
        }

        @Override
        public int getCount() {
            return null == citys ? 0 : citys.size();
        }

        @Override
        public Object getItem(int i) {
            return citys.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final String province = citys.get(i);
            View itemView = View.inflate(context, R.layout.city_list_item1, null);
            TextView tv_city = (TextView) itemView.findViewById(R.id.tv_city);
            tv_city.setText(province);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectCity = province;
                    // Reports the chosen city first, then closes the popup.
                    mCoallBack.succeed(selectCity);
                    dismiss();
                }
            });
            return itemView;
        }
    }
}
