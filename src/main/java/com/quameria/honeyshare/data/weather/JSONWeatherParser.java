package com.quameria.honeyshare.data.weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the body of an OpenWeatherMap 2.5 /weather reply.
 */
public class JSONWeatherParser {

    /**
     * Takes the city from "name", the position from "coord" and the description of the first
     * "weather" entry. A missing field or a body that is not JSON throws JSONException.
     */
    public static Weather getWeather(String json) throws JSONException {
        Weather weather = new Weather();
        JSONObject jObj = new JSONObject(json);

        weather.location.setCity(jObj.getString("name"));

        JSONObject coordObj = jObj.getJSONObject("coord");
        weather.location.setLatitude(coordObj.getDouble("lat"));
        weather.location.setLongitude(coordObj.getDouble("lon"));

        JSONArray jArr = jObj.getJSONArray("weather");
        JSONObject jWeather = jArr.getJSONObject(0);
        weather.currentCondition.setDescr(jWeather.getString("description"));

        return weather;
    }
}
