/*
 * Bottom dialog that picks an area by walking from country to state to city in one list.
 * Builder.create loads the bundled countries and wires the list, back, all and close views.
 * Picking a country runs showStates and picking a state runs showCities; each switches level,
 * clears its list and fetches the next level from the server. level decides what AreaAdapter shows
 * and what a tap means, and requestSeq lets only the newest fetch fill the list. Every finished
 * pick goes through choise, which broadcasts a LocationInfo and dismisses the dialog.
 */
package com.ts.transer.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ts.transer.R;
import com.ts.transer.model.City;
import com.ts.transer.model.Country;
import com.ts.transer.model.LocationInfo;
import com.ts.transer.model.State;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.MarketUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

//选择地区对话框
public class Dialog_ChoiseArea extends Dialog {

    /**
     * themeResId is the dialog style; Builder passes dialog_bottom_full.
     */
    public Dialog_ChoiseArea(Context context, int themeResId) {//context上下文对象
        super(context, themeResId);//themeResId  自定义DIALOG的样式
    }

    /**
     * Country, then state, then city in one list. Countries ship with the app (res/raw/countries.json),
     * states and cities come from the server. A pick sends com.ts.transer.choiselocation with the
     * Serializable extra "locationInfo"; state and city are null when the user stops above them
     * (tv_all) or when the server has none.
     */
    public static class Builder {

        /**
         * The three levels share one ListView, and level chooses both the list shown and what a
         * row tap does.
         */
        private static final int LEVEL_COUNTRY = 0;
        private static final int LEVEL_STATE = 1;
        private static final int LEVEL_CITY = 2;

        private Context context;
        /**
         * Passed to setCancelable in create, so setCannel only takes effect when called before
         * create.
         */
        private boolean isCannel = true;
        /**
         * The area shown as chosen (highlighted); may be null.
         */
        private LocationInfo current;
        /**
         * true: the user's own area (ActivityMoreInfo), a real country must be chosen. false: a
         * filter's area, the list also offers "Anywhere" (country id "0"), as the filters expect.
         */
        private boolean isOwnArea;

        private Dialog_ChoiseArea dialog;
        private TextView tv_back, tv_title, tv_all;
        private ListView listview;
        private ProgressBar progressbar;
        /**
         * The layout's own title, read before the first setLevel and restored whenever the list
         * goes back to countries.
         */
        private CharSequence countryTitle;
        private AreaAdapter adapter;

        private int level = LEVEL_COUNTRY;
        /**
         * Raised on every level change, so an answer for a level already left is dropped.
         */
        private int requestSeq = 0;
        /**
         * Bundled countries, with the Anywhere entry first in filter mode; rebuilt on each create.
         */
        private List<Country> countryList;
        /**
         * Cleared and refilled by showStates; left as it is when going back from cities, so no new
         * request is needed.
         */
        private List<State> stateList = new ArrayList<State>();
        private List<City> cityList = new ArrayList<City>();
        /**
         * Country and state picked on the way down; they become the parents passed to choise.
         */
        private Country country;
        private State state;

        /**
         * The user's own area: no "Anywhere".
         */
        public Builder(Context context, LocationInfo current) {
            this(context, current, true);
        }

        public Builder(Context context, LocationInfo current, boolean isOwnArea) {
            this.context = context;
            this.current = current;
            this.isOwnArea = isOwnArea;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        /**
         * Each call builds a new dialog and country list and always starts at the country level.
         */
        public Dialog_ChoiseArea create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);//填充器
            // 实例化Dialog样式
            dialog = new Dialog_ChoiseArea(context, R.style.dialog_bottom_full);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(isCannel);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.share_animation);
            View layout = inflater.inflate(R.layout.dialog_choisearea, null);//填充对话框的布局

            tv_back = layout.findViewById(R.id.tv_back);
            tv_title = layout.findViewById(R.id.tv_title);
            TextView tv_close = layout.findViewById(R.id.tv_close);
            tv_all = layout.findViewById(R.id.tv_all);
            listview = layout.findViewById(R.id.listview);
            progressbar = layout.findViewById(R.id.progressbar);
            // Read before setLevel overwrites the title.
            countryTitle = tv_title.getText();

            countryList = new ArrayList<Country>();
            // In filter mode Anywhere takes position 0 and the bundled countries follow it.
            if (!isOwnArea) {
                // The same "Anywhere" country the filters build themselves.
                Country anywhere = new Country();
                anywhere.id = "0";
                anywhere.name = "Anywhere";
                anywhere.iso = "anywhere";
                countryList.add(anywhere);
            }
            // If the file cannot be read, the list holds only Anywhere in filter mode or nothing
            // for the user's own area.
            countryList.addAll(loadCountries(context));

            adapter = new AreaAdapter();
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the list of the current level, which is the same list
                    // AreaAdapter shows.
                    if (level == LEVEL_COUNTRY) {
                        Country model = countryList.get(position);
                        // Country id "0" ends the pick at once, with no state or city request.
                        if (model.id.equals("0")) {
                            choise(model, null, null);
                        } else {
                            country = model;
                            showStates();
                        }
                    } else if (level == LEVEL_STATE) {
                        state = stateList.get(position);
                        showCities();
                    } else {
                        choise(country, state, cityList.get(position));
                    }
                }
            });

            tv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going back raises requestSeq so that a pending answer is dropped, and hides
                    // the spinner; at the country level back does nothing.
                    if (level == LEVEL_CITY) {
                        // The states are still loaded, so no new request.
                        requestSeq++;
                        progressbar.setVisibility(View.GONE);
                        setLevel(LEVEL_STATE, country.name);
                    } else if (level == LEVEL_STATE) {
                        requestSeq++;
                        progressbar.setVisibility(View.GONE);
                        // stateList is kept here; showStates clears it when the next country is
                        // picked.
                        setLevel(LEVEL_COUNTRY, countryTitle);
                    }
                }
            });

            tv_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At the state level this picks the whole country, and at the city level the
                    // whole state; tv_all is hidden at the country level.
                    if (level == LEVEL_STATE) {
                        choise(country, null, null);
                    } else if (level == LEVEL_CITY) {
                        choise(country, state, null);
                    }
                }
            });

            tv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The first level is always countries, whatever country or state an earlier create
            // left in the fields.
            setLevel(LEVEL_COUNTRY, countryTitle);

            window.setContentView(layout);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            return dialog;
        }

        /**
         * Every level change passes through here. Example: LEVEL_STATE shows back and all, while
         * LEVEL_COUNTRY hides back as INVISIBLE (keeping its space) and removes all as GONE; then
         * the list refreshes and scrolls to the top.
         */
        private void setLevel(int level, CharSequence title) {
            this.level = level;
            tv_title.setText(title);
            tv_back.setVisibility(level == LEVEL_COUNTRY ? View.INVISIBLE : View.VISIBLE);
            tv_all.setVisibility(level == LEVEL_COUNTRY ? View.GONE : View.VISIBLE);
            adapter.notifyDataSetChanged();
            listview.setSelection(0);
        }

        private void showStates() {
            // Cleared before setLevel so the adapter never shows the states of the previous
            // country.
            stateList.clear();
            setLevel(LEVEL_STATE, country.name);
            progressbar.setVisibility(View.VISIBLE);
            // seq is this request's number; any later level change makes it stale.
            final int seq = ++requestSeq;
            // Captured so the empty-list pick uses the country this request was made for.
            final Country parent = country;
            ApiClient.getApiService().listStates(parent.id).enqueue(new BaseCallback<List<State>>() {
                @Override
                protected void onSuccess(Call<Result<List<State>>> call, List<State> data) {
                    // Stale answers and answers after the dialog has closed are ignored, leaving
                    // the spinner to whichever request is current.
                    if (seq != requestSeq || !dialog.isShowing())
                        return;
                    progressbar.setVisibility(View.GONE);
                    // A country without states is chosen as it is.
                    if (data == null || data.size() == 0) {
                        choise(parent, null, null);
                        return;
                    }
                    stateList.addAll(data);
                    adapter.notifyDataSetChanged();
                }

                @Override
                protected void onFail(Call<Result<List<State>>> call, @Nullable Throwable t, @Nullable Response<Result<List<State>>> response) {
                    // Only the current request hides the spinner, and the base onFail still runs
                    // in every case.
                    if (seq == requestSeq)
                        progressbar.setVisibility(View.GONE);
                    super.onFail(call, t, response);
                }
            });
        }

        /**
         * Same steps as showStates one level lower, keeping the country chosen in the step before.
         */
        private void showCities() {
            cityList.clear();
            setLevel(LEVEL_CITY, state.name);
            progressbar.setVisibility(View.VISIBLE);
            final int seq = ++requestSeq;
            final Country parentCountry = country;
            final State parent = state;
            ApiClient.getApiService().listCities(parent.id).enqueue(new BaseCallback<List<City>>() {
                @Override
                protected void onSuccess(Call<Result<List<City>>> call, List<City> data) {
                    if (seq != requestSeq || !dialog.isShowing())
                        return;
                    progressbar.setVisibility(View.GONE);
                    // A state without cities is chosen as it is.
                    if (data == null || data.size() == 0) {
                        choise(parentCountry, parent, null);
                        return;
                    }
                    cityList.addAll(data);
                    adapter.notifyDataSetChanged();
                }

                @Override
                protected void onFail(Call<Result<List<City>>> call, @Nullable Throwable t, @Nullable Response<Result<List<City>>> response) {
                    if (seq == requestSeq)
                        progressbar.setVisibility(View.GONE);
                    super.onFail(call, t, response);
                }
            });
        }

        //发送选择结果
        private void choise(Country country, State state, City city) {
            LocationInfo locationInfo = new LocationInfo();
            locationInfo.country = country;
            locationInfo.state = state;
            locationInfo.city = city;
            Intent intent = new Intent();
            intent.setAction("com.ts.transer.choiselocation");
            intent.putExtra("locationInfo", locationInfo);
            context.sendBroadcast(intent);
            // After dismissal any late network answer fails the isShowing check and changes
            // nothing.
            dialog.dismiss();
        }

        /**
         * The countries in res/raw/countries.json: [{"id","name","iso"}].
         */
        private static List<Country> loadCountries(Context context) {
            List<Country> list = new ArrayList<Country>();
            try {
                InputStream in = context.getResources().openRawResource(R.raw.countries);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                in.close();
                JSONArray array = new JSONArray(out.toString("UTF-8"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    Country model = new Country();
                    model.id = obj.getString("id");
                    model.name = obj.getString("name");
                    model.iso = obj.getString("iso");
                    list.add(model);
                }
            } catch (Exception e) {
                Log.w("Dialog_ChoiseArea", "countries: " + e);
            }
            return list;
        }

        /**
         * Rows of the current level; the current area's row is blue.
         */
        private class AreaAdapter extends BaseAdapter {

            /**
             * Count and items follow level, so the notifyDataSetChanged in setLevel switches which
             * list is shown.
             */
            @Override
            public int getCount() {
                if (level == LEVEL_COUNTRY)
                    return countryList.size();
                else if (level == LEVEL_STATE)
                    return stateList.size();
                return cityList.size();
            }

            @Override
            public Object getItem(int position) {
                if (level == LEVEL_COUNTRY)
                    return countryList.get(position);
                else if (level == LEVEL_STATE)
                    return stateList.get(position);
                return cityList.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Rows are identified only by position.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv_info;
                // Rows are plain TextViews built in code; the ListView passes them back for reuse.
                if (convertView == null) {
                    tv_info = new TextView(context);
                    int dp_20 = MarketUtils.dip2px(context, 20);
                    int dp_14 = MarketUtils.dip2px(context, 14);
                    tv_info.setPadding(dp_20, dp_14, dp_20, dp_14);
                    tv_info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tv_info.setSingleLine(true);
                } else {
                    tv_info = (TextView) convertView;
                }

                String name;
                boolean isCurrent = false;
                // Country ids come from getString or from Anywhere and are always set, so only the
                // server's state and city ids are checked for null.
                if (level == LEVEL_COUNTRY) {
                    Country model = countryList.get(position);
                    name = model.name;
                    isCurrent = current != null && current.country != null
                            && model.id.equals(current.country.id);
                } else if (level == LEVEL_STATE) {
                    State model = stateList.get(position);
                    name = model.name;
                    isCurrent = current != null && current.state != null
                            && model.id != null && model.id.equals(current.state.id);
                } else {
                    City model = cityList.get(position);
                    name = model.name;
                    isCurrent = current != null && current.city != null
                            && model.id != null && model.id.equals(current.city.id);
                }
                tv_info.setText(name);
                // Both colours are set every time because a reused row may still carry the colour
                // of its earlier row.
                if (isCurrent) {
                    tv_info.setTextColor(context.getResources().getColor(R.color.textcolor_blue));
                } else {
                    tv_info.setTextColor(context.getResources().getColor(R.color.textcolor_black));
                }
                return tv_info;
            }
        }
    }
}
