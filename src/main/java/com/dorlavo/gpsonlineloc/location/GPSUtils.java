package com.dorlavo.gpsonlineloc.location;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.dorlavo.gpsonlineloc.MainApplication;
import com.tencent.mars.xlog.Log;

/**
 * Turns GCJ-02 coordinates (as AMap reports them) back into WGS-84 (as GPS reports them).
 */
public class GPSUtils {
    private static final String TAG = GPSUtils.class.getSimpleName();

    public static class LatLng {
        public double latitude;
        public double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * GCJ-02 to WGS-84 by iteration: the WGS-84 point whose GCJ-02 image, by AMap's own
     * conversion, lies within 1e-9 degrees of the given point. AMap's conversion moves a point by
     * a few hundred metres at most and almost evenly nearby, so each step takes the remaining
     * offset off. If the conversion fails, the last estimate is returned.
     */
    public static LatLng gcjDecryptExact(LatLng gcj) {
        double threshold = 0.000000001;
        CoordinateConverter converter = new CoordinateConverter(MainApplication.getContext());
        LatLng wgs = new LatLng(gcj.latitude, gcj.longitude);
        try {
            for (int i = 0; i < 50; i++) {
                DPoint image = converter.from(CoordinateConverter.CoordType.GPS)
                        .coord(new DPoint(wgs.latitude, wgs.longitude)).convert();
                double dLat = image.getLatitude() - gcj.latitude;
                double dLon = image.getLongitude() - gcj.longitude;
                if (Math.abs(dLat) < threshold && Math.abs(dLon) < threshold)
                    break;
                wgs = new LatLng(wgs.latitude - dLat, wgs.longitude - dLon);
            }
        } catch (Exception e) {
            Log.e(TAG, "gcj conversion failed: %s", e);
        }
        return wgs;
    }
}
