/*
 * Track accumulates one trip's statistics: start and end points, addresses and dates, distance,
 * speed samples, counts of speed alarms, accelerations and breaks, fuel, RPM, score, and local and
 * server identifiers. Counters and totals grow through the add methods and are overwritten by the
 * matching set methods. The speed pair works as a running sum plus a sample count, from which
 * getAvgSpeed derives an integer mean. The kmServer, speedServer and avgSpeedCalculated fields are
 * stored as given and never derived from the running totals.
 */
package com.bralelix.obd.models;

import java.util.Date;

public class Track {
    private int id;
    private int obdLink;
    /**
     * This is a raw distance total: setKm overwrites it, addKm adds to it, and getStringKm divides
     * it by 1000 for display.
     */
    private int km;
    private String kmServer;
    private String routeIdServer;
    private int nSpeedAlarms;
    private int nAccelerations;
    private int nBreaks;
    /**
     * Stored as given and independent of getAvgSpeed, which derives its value from speed and
     * countSpeedData instead.
     */
    private int avgSpeedCalculated;
    private String startAddress;
    private String endAddress;
    private Date initDate;
    private double startLatitude;
    private double startLongitude;
    private String startDate;
    private String endDate;
    private double endLatitude;
    private double endLongitude;
    private float fuel = 0;
    /**
     * speed is a running sum of samples and countSpeedData is the number of samples; both start at
     * zero and change together in setSpeed.
     */
    private long speed = 0;
    private int countSpeedData = 0;
    private int rpm = 0;
    private int score = 0;
    private int speedServer;
    private int routePointsId;
    private String routePointsStringId;
    private String stringTrackId;
    private String vin;
    private int type;
    private String obdId;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getInitDate() {
        return initDate;
    }

    public void setInitDate(Date date) {
        this.initDate = date;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String address) {
        this.startAddress = address;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String address) {
        this.endAddress = address;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public double getEndLatitude() {
        return endLatitude;
    }

    public void setEndLatitude(double endLatitude) {
        this.endLatitude = endLatitude;
    }

    public double getEndLongitude() {
        return endLongitude;
    }

    public void setEndLongitude(double endLongitude) {
        this.endLongitude = endLongitude;
    }

    public int getObdLink(){ return obdLink; };

    public void setObdLink(int obdLink){ this.obdLink = obdLink; };

    public double getStartLatitude() {
        return this.startLatitude;
    }

    public double getStartLongitude() {
        return this.startLongitude;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public void setStartLatitude(double startLatitude) {
        this.startLatitude = startLatitude;
    }

    public void setStartLongitude(double startLongitude) {
        this.startLongitude = startLongitude;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setKm(int km) {
        this.km = km;
    }

    public String getStringKm(){
        // Dividing by 1000.0 avoids integer division, so 12345 becomes 12.345 and prints as 12.3.
        // String.format without a locale uses the default one, so the decimal separator may be a
        // comma.
        float km = (float) (this.km / 1000.0);
        return String.format("%.1f", km);
    }

    public void addKm(int km) {
        this.km += km;
    }

    /**
     * Despite its name, this adds a sample instead of replacing the value: after setSpeed(50) and
     * setSpeed(70), speed is 120 and the count is 2.
     */
    public void setSpeed(int speed) {
        this.countSpeedData++;
        this.speed += speed;
    }

    public long getSpeed() {
        return this.speed;
    }

    public int getAvgSpeed() {
        if (this.countSpeedData != 0){
            // The cast applies to speed before dividing, so this is integer division that
            // truncates: a sum of 125 over 2 samples gives 62. With no samples the method returns
            // 0 instead of dividing by zero.
            return (int) this.speed / this.countSpeedData;
        }
        return 0;
    }

    /**
     * Replaces the running sum with the given average as one sample, so getAvgSpeed returns it.
     */
    public void setAvgSpeed(int spd) {
        this.speed = spd;
        this.countSpeedData = 1;
    }

    public void setAvgSpeedCalculated(int spd) {
        this.avgSpeedCalculated = spd;
    }

    public int getAvgSpeedCalculated() {
        return this.avgSpeedCalculated;
    }

    public void setNumSpeedAlarms(int num) {
        this.nSpeedAlarms = num;
    }

    /**
     * Each add method raises its counter by exactly one, while the matching set method overwrites
     * it.
     */
    public void addNumSpeedAlarms() {
        this.nSpeedAlarms = this.nSpeedAlarms + 1;
    }

    public int getNumSpeedalarms() {
        return this.nSpeedAlarms;
    }

    public void setNumAccelerations(int num) {
        this.nAccelerations = num;
    }

    public void addNumAccelerations() {
        this.nAccelerations = this.nAccelerations + 1;
    }

    public int getNumAccelerations() {
        return this.nAccelerations;
    }

    public void setNumBreaks(int num) {
        this.nBreaks = num;
    }

    public void addNumBreaks() {
        this.nBreaks = this.nBreaks + 1;
    }

    public int getNumBreaks() {
        return this.nBreaks;
    }

    public void setFuel(float fuelUsed) {
        this.fuel = fuelUsed;
    }
    /**
     * Adds to the fuel total, whereas setFuel replaces it.
     */
    public void addFuel(float fuelUsed) {
        this.fuel += fuelUsed;
    }
    public float getFuel() {
        return this.fuel;
    }

    public void setSpeedServer(int speed) {
        this.speedServer = speed;
    }
    public int getSpeedServer() {
        return this.speedServer;
    }

    public void setRPM(int rpm) {
        this.rpm = rpm;
    }
    public int getRPM() {
        return this.rpm;
    }

    public String getKmServer() {
        // A null value reads as an empty string, and commas become dots, so 12,5 comes back as
        // 12.5.
        return this.kmServer == null ? "" : this.kmServer.replace(",", ".");
    }

    public void setKmServer(String kmServer) {
        this.kmServer = kmServer;
    }

    public int getScore() {
        return this.score;
    }

    public void setScore(int score) {
        this.score = score;
    }
    /**
     * Score starts at 0 and grows by one per call unless setScore overwrites it.
     */
    public void addScore() {
        this.score = this.score + 1;
    }

    public String getStringTrackId(){
        return this.stringTrackId;
    }

    public void setStringTrackId(String trackId){
        this.stringTrackId = trackId;
    }

    public String getVin(){
        return this.vin;
    }

    public void setVin(String vin){
        this.vin = vin;
    }

    public int getType(){
        return this.type;
    }

    public void setType(int type){
        this.type = type;
    }

    public String getObdId() {
        return obdId;
    }

    public void setObdId(String obdId) {
        this.obdId = obdId;
    }

    public int getRoutePointsId() {
        return routePointsId;
    }

    public void setRoutePointsId(int routePointsId) {
        this.routePointsId = routePointsId;
    }

    public String getRoutePointsStringId() {
        return routePointsStringId;
    }

    public void setRoutePointsStringId(String routePointsStringId) {
        this.routePointsStringId = routePointsStringId;
    }

    public String getRouteIdServer() {
        return routeIdServer;
    }

    public void setRouteIdServer(String routeIdServer) {
        this.routeIdServer = routeIdServer;
    }
}
