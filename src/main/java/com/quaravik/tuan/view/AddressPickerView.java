/*
 * Builds a three-level picker whose columns stay consistent through select. A change of province
 * or city rebuilds the lower columns and resets their indexes, while an area tap only moves
 * areaIndex. The region tree is parsed once from the asset and cached in a static field that every
 * instance shares. LinkedHashMap keeps the file order, so each column lists places in the order
 * they appear in the file. The constructor must load the regions before it calls select(0, 0, 0),
 * because select reads that static map.
 */
package com.quaravik.tuan.view;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.util.ScreenSizeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Province, city and area in three columns, from assets/region.txt: one line per city, holding
 * its province, the city and its areas, separated by spaces. The confirm button hands the three
 * names and the address they make together to OnAddressPickerSureListener.
 */
public class AddressPickerView extends LinearLayout {
    /**
     * Maps a province name to its city names, and each city name to its area names. It is null
     * until the first loadRegions call, then reused by every instance.
     */
    private static Map<String, Map<String, List<String>>> regions;
    private ListView provinceList, cityList, areaList;
    /**
     * cities and areas always hold the columns for provinceIndex and cityIndex, as last set by
     * select.
     */
    private List<String> provinces, cities, areas;
    /**
     * These are positions in provinces, cities and areas; the confirm button reads all three.
     */
    private int provinceIndex, cityIndex, areaIndex;
    private OnAddressPickerSureListener onAddressPickerSure;

    public interface OnAddressPickerSureListener {
        void onSureClick(String address, String province, String city, String area);
    }

    public AddressPickerView(Context context) {
        this(context, null);
    }

    public AddressPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The layout is inflated with attachToRoot true, so findViewById on this view finds the
        // three lists.
        LayoutInflater.from(context).inflate(R.layout.view_address_picker, this, true);
        provinceList = (ListView) findViewById(R.id.lv_province);
        cityList = (ListView) findViewById(R.id.lv_city);
        areaList = (ListView) findViewById(R.id.lv_area);
        // Loads or reuses the region map; a read failure surfaces here as IllegalStateException.
        provinces = new ArrayList<>(loadRegions(context).keySet());
        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new province selects its first city and its first area.
                select(position, 0, 0);
            }
        });
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the province and selects the first area of the chosen city.
                select(provinceIndex, position, 0);
            }
        });
        areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An area tap changes no other column, so only the index is recorded.
                areaIndex = position;
            }
        });
        findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap does nothing.
                if (onAddressPickerSure == null) {
                    return;
                }
                String province = provinces.get(provinceIndex);
                String city = cities.get(cityIndex);
                String area = areas.get(areaIndex);
                // The address is the three names joined with no separator; for example, P, C and A
                // give PCA.
                onAddressPickerSure.onSureClick(province + city + area, province, city, area);
            }
        });
        // Only the province column is filled here; select then fills the city and area columns for
        // the first province. If the map is empty, provinces.get(0) in select throws
        // IndexOutOfBoundsException.
        fill(provinceList, provinces);
        select(0, 0, 0);
    }

    /**
     * Selects the named places; a name that is empty or unknown selects the first of its column.
     */
    public void setPCAposition(String province, String city, String area) {
        // indexOf returns -1 for an unknown, empty or null name, and Math.max turns that into 0,
        // the first entry.
        int p = Math.max(provinces.indexOf(province), 0);
        // The city list is rebuilt from the chosen province so that c matches the order select
        // will use.
        List<String> pCities = new ArrayList<>(regions.get(provinces.get(p)).keySet());
        int c = Math.max(pCities.indexOf(city), 0);
        // The area is looked up only within the resolved city, so an area name that belongs to
        // another city also falls back to 0.
        int a = Math.max(regions.get(provinces.get(p)).get(pCities.get(c)).indexOf(area), 0);
        select(p, c, a);
    }

    public void setOnAddressPickerSure(OnAddressPickerSureListener listener) {
        this.onAddressPickerSure = listener;
    }

    /**
     * Shows R.layout.pop_address_picker at the bottom of the screen, at the given places, as the
     * screens that ask for a region do; it closes once the listener has the choice.
     */
    public static void showDialog(Context context, String province, String city, String area,
                                  final OnAddressPickerSureListener listener) {
        final Dialog dialog = new Dialog(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_address_picker, null, false);
        AddressPickerView addressPickerView = (AddressPickerView) contentView.findViewById(R.id.apvAddress);
        // Positions are set before the dialog shows, so it opens on the given places.
        addressPickerView.setPCAposition(province, city, area);
        addressPickerView.setOnAddressPickerSure(new OnAddressPickerSureListener() {
            @Override
            public void onSureClick(String address, String provinceName, String cityName, String areaName) {
                // The caller receives the choice first, then the dialog closes.
                listener.onSureClick(address, provinceName, cityName, areaName);
                dialog.dismiss();
            }
        });
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The width is the full screen width in pixels, and the dialog is anchored bottom-centre;
        // the attributes take effect only once they are set back on the window.
        params.width = ScreenSizeUtil.getScreenWidth(context);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * Records all three indexes, rebuilds the city and area columns from the map, and checks one
     * row in each list. The indexes must be valid: a c outside the province's cities makes
     * cities.get(c) throw.
     */
    private void select(int p, int c, int a) {
        provinceIndex = p;
        cityIndex = c;
        areaIndex = a;
        Map<String, List<String>> cityMap = regions.get(provinces.get(p));
        cities = new ArrayList<>(cityMap.keySet());
        areas = cityMap.get(cities.get(c));
        fill(cityList, cities);
        fill(areaList, areas);
        provinceList.setItemChecked(p, true);
        cityList.setItemChecked(c, true);
        areaList.setItemChecked(a, true);
    }

    private void fill(ListView listView, List<String> names) {
        // Each call installs a new adapter; simple_list_item_activated_1 draws checked rows in the
        // activated state.
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_activated_1, names));
    }

    /**
     * Parses the asset on the first call only; later calls from any instance return the cached map
     * without using the context.
     */
    private static Map<String, Map<String, List<String>>> loadRegions(Context context) {
        if (regions != null) {
            return regions;
        }
        regions = new LinkedHashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("region.txt"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is trimmed and split on runs of whitespace; for example, "P C A1 A2"
                // gives province P, city C and areas A1 and A2.
                String[] names = line.trim().split("\\s+");
                // Lines with fewer than three names, such as blank lines or a city with no area,
                // are skipped.
                if (names.length < 3) {
                    continue;
                }
                // One province may span many lines; its city map is created the first time the
                // province appears and reused after that.
                Map<String, List<String>> cityMap = regions.get(names[0]);
                if (cityMap == null) {
                    cityMap = new LinkedHashMap<>();
                    regions.put(names[0], cityMap);
                }
                List<String> areaNames = new ArrayList<>();
                for (int i = 2; i < names.length; i++) {
                    areaNames.add(names[i]);
                }
                // A city repeated under the same province replaces its earlier area list.
                cityMap.put(names[1], areaNames);
            }
            reader.close();
        } catch (IOException e) {
            // The IOException is rethrown as an unchecked exception, so the constructor fails
            // instead of showing empty columns.
            throw new IllegalStateException("region.txt can't be read", e);
        }
        return regions;
    }
}
