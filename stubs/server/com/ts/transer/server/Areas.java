package com.ts.transer.server;

import com.ts.transer.model.City;
import com.ts.transer.model.State;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server's states and cities for the countries the app ships (res/raw/countries.json).
 * A state's id is its country's id and its place (84001); a city's, its state's id and its place.
 */
class Areas {
    // country id, name, ISO, then "State: City, City, ..."
    private static final String[][] AREAS = {
            {"36", "Australia", "AU", "New South Wales: Sydney, Newcastle", "Victoria: Melbourne, Geelong", "Queensland: Brisbane, Gold Coast"},
            {"124", "Canada", "CA", "Ontario: Toronto, Ottawa", "Quebec: Montreal, Quebec City", "British Columbia: Vancouver, Victoria"},
            {"372", "Ireland", "IE", "Leinster: Dublin, Kilkenny", "Munster: Cork, Limerick"},
            {"554", "New Zealand", "NZ", "Auckland: Auckland, Manukau", "Wellington: Wellington, Lower Hutt"},
            {"826", "United Kingdom", "GB", "England: London, Manchester, Birmingham", "Scotland: Edinburgh, Glasgow", "Wales: Cardiff, Swansea"},
            {"840", "United States", "US", "California: Los Angeles, San Francisco, San Diego", "New York: New York City, Buffalo", "Texas: Houston, Austin, Dallas", "Florida: Miami, Orlando"},
    };

    /** {id, name, iso}, or null. */
    static String[] country(String id) {
        for (String[] c : AREAS) {
            if (c[0].equals(id)) {
                return c;
            }
        }
        return null;
    }

    static List<State> states(String countryId) {
        List<State> list = new ArrayList<>();
        String[] c = country(countryId);
        for (int i = 3; c != null && i < c.length; i++) {
            State s = new State();
            s.id = countryId + String.format("%02d", i - 2);
            s.name = c[i].substring(0, c[i].indexOf(':'));
            s.country_id = countryId;
            list.add(s);
        }
        return list;
    }

    static List<City> cities(String stateId) {
        List<City> list = new ArrayList<>();
        String line = stateLine(stateId);
        if (line != null) {
            String[] names = line.substring(line.indexOf(':') + 1).split(",");
            for (int i = 0; i < names.length; i++) {
                City city = new City();
                city.id = stateId + String.format("%02d", i + 1);
                city.name = names[i].trim();
                city.state_id = stateId;
                list.add(city);
            }
        }
        return list;
    }

    static State state(String id) {
        for (String[] c : AREAS) {
            for (State s : states(c[0])) {
                if (s.id.equals(id)) {
                    return s;
                }
            }
        }
        return null;
    }

    static City city(String id) {
        if (id.length() < 3) {
            return null;
        }
        for (City city : cities(id.substring(0, id.length() - 2))) {
            if (city.id.equals(id)) {
                return city;
            }
        }
        return null;
    }

    private static String stateLine(String stateId) {
        State s = state(stateId);
        if (s == null) {
            return null;
        }
        return country(s.country_id)[2 + Integer.parseInt(stateId.substring(s.country_id.length()))];
    }
}
