package com.quameria.honeyshare.data.weather;

import java.io.Serializable;

/**
 * The parts of an OpenWeatherMap reply the app shows or sends. Kept on disk as Weather.obj by Java
 * serialization, so the nested types are Serializable too.
 */
public class Weather implements Serializable {
    public Location location = new Location();
    public CurrentCondition currentCondition = new CurrentCondition();

    public static class Location implements Serializable {
        private String city;
        private double latitude;
        private double longitude;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }

    public static class CurrentCondition implements Serializable {
        private String descr;

        public String getDescr() {
            return descr;
        }

        public void setDescr(String descr) {
            this.descr = descr;
        }
    }
}
