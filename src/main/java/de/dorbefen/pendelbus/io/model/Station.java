/*
 * Plain data holder for one imported station, with optional order, map position and geolocation.
 * getImportHashcode reduces all fields to one hash string through HashUtils.
 */
package de.dorbefen.pendelbus.io.model;

import de.dorbefen.pendelbus.util.HashUtils;

public class Station {

    public String id;
    public String name;
    public String abbrName;
    public String extras;
    public String imageUrl;
    public Integer order;
    public Integer mapX;
    public Integer mapY;
    public Float latitude;
    public Float longitude;

    /**
     * Each field is written after a fixed label. Null strings become empty, null integers become
     * -1 and null floats become -1.0, so equal field values always build the same text before
     * hashing.
     */
    public String getImportHashcode() {
        StringBuilder sb = new StringBuilder();
        sb.append("id").append(id == null ? "" : id);
        sb.append("name").append(name == null ? "" : name);
        sb.append("order").append(order == null ? -1 : order.intValue());
        sb.append("abbrName").append(abbrName == null ? "" : abbrName);
        sb.append("imageUrl").append(imageUrl == null ? "" : imageUrl);
        sb.append("mapX").append(mapX == null ? -1 : mapX.intValue());
        sb.append("mapY").append(mapY == null ? -1 : mapY.intValue());
        sb.append("latitude").append(latitude == null ? -1.0f : latitude.floatValue());
        sb.append("longitude").append(longitude == null ? -1.0f : longitude.floatValue());
        sb.append("extras").append(extras == null ? "" : extras);
        return HashUtils.hashString(sb.toString());
    }

    @Override
    public String toString() {
        return "{Station id=" + id + " name=" + name + " abbrName=" + abbrName + " imageUrl=" + imageUrl + " mapX/Y=" + mapX + '/'
            + mapY + " geolocation=" + latitude + ',' + longitude + " extras=" + extras + "}";
    }
}
