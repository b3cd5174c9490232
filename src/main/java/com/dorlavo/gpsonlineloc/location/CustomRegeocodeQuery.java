package com.dorlavo.gpsonlineloc.location;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.RegeocodeQuery;

/**
 * A reverse geocoding query that carries the id of the coord row it resolves, so the answer can
 * be stored on that row.
 */
public class CustomRegeocodeQuery extends RegeocodeQuery {
    private long mRowId;

    public CustomRegeocodeQuery(LatLonPoint point, float radius, String latLonType, long rowId) {
        super(point, radius, latLonType);
        mRowId = rowId;
    }

    public long getRowId() {
        return mRowId;
    }
}
