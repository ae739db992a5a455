package com.bralelix.obd.models;

import android.graphics.PointF;

/**
 * Finds the largest or smallest coordinate among four PointF points, reading x as latitude and y
 * as longitude. Each method seeds its result with data1 and then compares all four points,
 * including data1 again, which leaves the result unchanged.
 */
public class GeoUtils {

    /**
     * Example: x values 3, -1, 7 and 2 give 7; a null argument throws when its x field is read.
     */
    public static float getMaxLatitudeBetweenPoints(PointF data1, PointF data2, PointF data3, PointF data4){
        float maxLatitude = data1.x;
        PointF[] aPoint = {data1, data2, data3, data4};
        for (int i = 0; i < aPoint.length; i++){
            if (maxLatitude < aPoint[i].x){
                maxLatitude = aPoint[i].x;
            }
        }
        return maxLatitude;
    }

    public static float getMaxLongitudeBetweenPoints(PointF data1, PointF data2, PointF data3, PointF data4){
        float maxLongitude = data1.y;
        PointF[] aPoint = {data1, data2, data3, data4};
        for (int i = 0; i < aPoint.length; i++){
            if (maxLongitude < aPoint[i].y){
                maxLongitude = aPoint[i].y;
            }
        }
        return maxLongitude;
    }

    /**
     * Example: y values 5, 0, -4 and 1 give -4; ties keep the first value found because the
     * comparison is strict.
     */
    public static float getMinLongitudeBetweenPoints(PointF data1, PointF data2, PointF data3, PointF data4){
        float minLongitude = data1.y;
        PointF[] aPoint = {data1, data2, data3, data4};
        for (int i = 0; i < aPoint.length; i++){
            if (minLongitude > aPoint[i].y){
                minLongitude = aPoint[i].y;
            }
        }
        return minLongitude;
    }

    /**
     * Example: x values 3, -1, 7 and 2 give -1.
     */
    public static float getMinLatitudeBetweenPoints(PointF data1, PointF data2, PointF data3, PointF data4){
        float minLatitude = data1.x;
        PointF[] aPoint = {data1, data2, data3, data4};
        for (int i = 0; i < aPoint.length; i++){
            if (minLatitude > aPoint[i].x){
                minLatitude = aPoint[i].x;
            }
        }
        return minLatitude;
    }
}
