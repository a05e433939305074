/*
 * Holds one recorded sample of a speedometer trip: the speed, time, address and coordinates at a
 * point. The parent model holds the trip ID and its start and end coordinates. The full
 * constructor hands those trip fields to the superclass and stores the sample fields itself. The
 * empty constructor leaves every field at zero or null for the setters to fill. toString prints
 * only the sample fields.
 */
package models;

public class SpeedometerHistoryDetailDGModel extends SpeedometerHistoryDGModel {
    /**
     * Identifies this sample; it is separate from the historyID passed to the superclass.
     */
    private long historyDetailID;
    private double currentSpeed;
    private long currentTime;
    private String currentAddress;
    private double currentLat;
    private double currentLng;

    public SpeedometerHistoryDetailDGModel() {
    }

    /**
     * Parameter order differs from field order: currentSpeed comes second, before the start
     * coordinates. Speed and the six coordinates are all doubles, so a call that swaps two of them
     * still compiles and stores the values in the wrong fields.
     */
    public SpeedometerHistoryDetailDGModel(long historyID, double currentSpeed, double startLat, double startLng, double endLat, double endLng, long historyDetailID, long currentTime, String currentAddress, double currentLat, double currentLng) {
        super(historyID, startLat, startLng, endLat, endLng);
        this.historyDetailID = historyDetailID;
        this.currentTime = currentTime;
        this.currentAddress = currentAddress;
        this.currentSpeed = currentSpeed;
        this.currentLat = currentLat;
        this.currentLng = currentLng;
    }

    public long getHistoryDetailID() {
        return historyDetailID;
    }

    public void setHistoryDetailID(long historyDetailID) {
        this.historyDetailID = historyDetailID;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public double getCurrentLat() {
        return currentLat;
    }

    public void setCurrentLat(double currentLat) {
        this.currentLat = currentLat;
    }

    public double getCurrentLng() {
        return currentLng;
    }

    public void setCurrentLng(double currentLng) {
        this.currentLng = currentLng;
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(String currentAddress) {
        this.currentAddress = currentAddress;
    }

    public double getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(double currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    @Override
    public String toString() {
        // Inherited values such as historyID and the start and end coordinates are left out, so
        // samples from different trips can print alike.
        return "SpeedometerHistoryDetailDGModel{" +
                "historyDetailID=" + historyDetailID +
                ", currentSpeed=" + currentSpeed +
                ", currentTime=" + currentTime +
                ", currentAddress='" + currentAddress + '\'' +
                ", currentLat=" + currentLat +
                ", currentLng=" + currentLng +
                '}';
    }
}
