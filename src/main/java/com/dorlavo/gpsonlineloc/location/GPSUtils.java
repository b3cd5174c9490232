package com.dorlavo.gpsonlineloc.location;

/**
 * Turns GCJ-02 coordinates (as AMap reports them) back into WGS-84 (as GPS reports them).
 */
public class GPSUtils {

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static class LatLng {
        public double latitude;
        public double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * WGS-84 to GCJ-02.
     */
    private static LatLng gcjEncrypt(LatLng wgs) {
        double dLat = transformLat(wgs.longitude - 105.0, wgs.latitude - 35.0);
        double dLon = transformLon(wgs.longitude - 105.0, wgs.latitude - 35.0);
        double radLat = wgs.latitude / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(wgs.latitude + dLat, wgs.longitude + dLon);
    }

    /**
     * GCJ-02 to WGS-84 by bisection: the WGS-84 point whose GCJ-02 image lies within 1e-9 degrees
     * of the given point.
     */
    public static LatLng gcjDecryptExact(LatLng gcj) {
        double initDelta = 0.01;
        double threshold = 0.000000001;
        double mLat = gcj.latitude - initDelta, mLon = gcj.longitude - initDelta;
        double pLat = gcj.latitude + initDelta, pLon = gcj.longitude + initDelta;
        LatLng wgs = new LatLng(gcj.latitude, gcj.longitude);
        for (int i = 0; i < 10000; i++) {
            wgs = new LatLng((mLat + pLat) / 2, (mLon + pLon) / 2);
            LatLng tmp = gcjEncrypt(wgs);
            double dLat = tmp.latitude - gcj.latitude;
            double dLon = tmp.longitude - gcj.longitude;
            if (Math.abs(dLat) < threshold && Math.abs(dLon) < threshold)
                break;
            if (dLat > 0)
                pLat = wgs.latitude;
            else
                mLat = wgs.latitude;
            if (dLon > 0)
                pLon = wgs.longitude;
            else
                mLon = wgs.longitude;
        }
        return wgs;
    }
}
