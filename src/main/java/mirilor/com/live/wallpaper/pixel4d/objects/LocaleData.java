/*
 * Holds a serializable location record with coordinates, built either from address details or from
 * an identifier.
 */
package mirilor.com.live.wallpaper.pixel4d.objects;

import java.io.Serializable;

public class LocaleData implements Serializable {





    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    static final long serialVersionUID = 3741669080426329793L;
    public String ID;
    public String ip;
    public String Country;
    public String Continent;
    public double lng;
    public double lat;

    public LocaleData(String ip, String Country , String continent, double lng, double lat) {
        this.ip = ip;
        this.Country = Country;
        this.Continent = continent;
        this.lng = lng;
        this.lat = lat;
    }


    /**
     * Leaves ip, Country and Continent null.
     */
    public LocaleData(String id, double lng , double lat) {
        ID = id;
        this.lng = lng;
        this.lat = lat;
    }

}
