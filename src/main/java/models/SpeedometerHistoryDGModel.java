/*
 * Holds one trip as a plain mutable bean with no checks of its own. Every field is set through a
 * constructor or a setter and read back exactly as stored. One constructor builds a record with
 * only an id and coordinates, and the full constructor hands those same fields to it before
 * setting the rest.
 */
package models;

/**
 * One trip: its name, start and end place and time, and speeds (m/s), distance (m) and duration
 * (ms) as the service measured them, unless the store converted them for display.
 */
public class SpeedometerHistoryDGModel {
    /**
     * Set by whoever builds the record. The bean's only default is 0.
     */
    private long historyID;
    private String name;
    private String startAddress;
    private String endAddress;
    /**
     * Times are stored as given. Nothing checks that the end follows the start, and nothing
     * derives duration from them.
     */
    private long startTime;
    private long endTime;
    /**
     * Coordinates are not range-checked. The empty constructor leaves all four at 0.0, which is
     * itself a valid position, so 0 cannot show that a point is unset.
     */
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;
    private double averageSpeed;
    private double maxSpeed;
    private double distance;
    /**
     * A double, unlike the long start and end times, so it can hold a fractional value.
     */
    private double duration;

    /**
     * Strings stay null and numbers 0 until the setters fill them.
     */
    public SpeedometerHistoryDGModel() {
    }

    /**
     * Sets only the id and the two end points. Name, addresses, times, speeds, distance and
     * duration stay null or 0, so readers of such a record see 0 speed and distance.
     */
    public SpeedometerHistoryDGModel(long historyID, double startLat, double startLng, double endLat, double endLng) {
        this.historyID = historyID;
        this.startLat = startLat;
        this.startLng = startLng;
        this.endLat = endLat;
        this.endLng = endLng;
    }

    public SpeedometerHistoryDGModel(long historyID, String name, String startAddress, String endAddress, long startTime, long endTime, double startLat, double startLng, double endLat, double endLng, double averageSpeed, double maxSpeed, double distance, double duration) {
        // Delegating keeps the id and coordinate assignments in one place. The remaining fields do
        // not depend on each other, so their order does not matter.
        this(historyID, startLat, startLng, endLat, endLng);
        this.name = name;
        this.startAddress = startAddress;
        this.endAddress = endAddress;
        this.startTime = startTime;
        this.endTime = endTime;
        this.averageSpeed = averageSpeed;
        this.maxSpeed = maxSpeed;
        this.distance = distance;
        this.duration = duration;
    }

    public long getHistoryID() {
        return historyID;
    }

    public void setHistoryID(long historyID) {
        this.historyID = historyID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public double getStartLat() {
        return startLat;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public double getStartLng() {
        return startLng;
    }

    public void setStartLng(double startLng) {
        this.startLng = startLng;
    }

    public double getEndLat() {
        return endLat;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public double getEndLng() {
        return endLng;
    }

    public void setEndLng(double endLng) {
        this.endLng = endLng;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        // Stored as given; nothing keeps the maximum at or above averageSpeed.
        this.maxSpeed = maxSpeed;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDuration() {
        return duration;
    }

    /**
     * Stored as given; nothing checks it against startTime and endTime.
     */
    public void setDuration(double duration) {
        this.duration = duration;
    }
}
