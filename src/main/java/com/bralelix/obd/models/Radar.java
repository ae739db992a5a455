/*
 * Radar holds a radar point's id, name, position, speed limit value and type, along with
 * alert-state flags, and picks an audio clip to announce it. getSoundFileOfRadar delegates to
 * getSound, which chooses a clip table from the type string. Each table then picks a clip by
 * 100-unit distance bands. getResourceUrl turns the chosen raw resource into a Uri: either a
 * downloaded mp3 for the device language or the clip packaged in the app. The class is Parcelable,
 * so writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package com.bralelix.obd.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bralelix.obd.R;
import com.bralelix.obd.helpers.AudioHelper;

import java.io.File;
import java.util.Locale;

public class Radar implements Parcelable {
    private int id;
    private String name;
    private double lat;
    private double lng;
    private int speed;
    private String type;
    /**
     * These alert-state flags and the last distance are only stored and returned here; they travel
     * through the parcel with the other fields.
     */
    private boolean hasBeenShown;
    private boolean hasBeenShownNear;
    /**
     * Exposed as getDistance and setDistance rather than under its own field name.
     */
    private double lastDistance;
    private boolean hasBeenPassed;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isHasBeenShown() {
        return hasBeenShown;
    }

    public void setHasBeenShown(boolean hasBeenShown) {
        this.hasBeenShown = hasBeenShown;
    }

    public double getDistance() {
        return this.lastDistance;
    }

    public void setDistance(double distance) {
        this.lastDistance = distance;
    }

    public boolean isHasBeenPassed() {
        return hasBeenPassed;
    }

    public void setHasBeenPassed(boolean hasBeenPassed) {
        this.hasBeenPassed = hasBeenPassed;
    }

    public boolean isHasBeenShownNear() {
        return hasBeenShownNear;
    }

    public void setHasBeenShownNear(boolean hasBeenShownNear) {
        this.hasBeenShownNear = hasBeenShownNear;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The result depends on both the type string and the distance, so the same radar yields
     * different clips as the distance shrinks.
     */
    public Uri getSoundFileOfRadar(double distance, Context mContext) {
        return getSound(distance, mContext);
    }

    /**
     * We decide the file sound to use
     */
    private Uri getSound(double distance, Context mContext) {
        // Matching uses exact, case-sensitive equals on type, so type must not be null. TramoF and
        // TramoI share one table, and any unmatched string falls back to the fixed-radar clips.
        return this.getType().equals("Fijo") ? getFixedRadarSound(distance, mContext) :
                this.getType().equals("Control") ? getAlControlSound(distance, mContext) :
                this.getType().equals("BlackPoint") ? getBlackPointSound(distance, mContext) :
                this.getType().equals("Camu") ? getCamSound(distance, mContext) :
                this.getType().equals("Semaforo") ? getSemSound(distance, mContext) :
                this.getType().equals("TramoF") ? getTramoSound(distance, mContext) :
                this.getType().equals("TramoI") ? getTramoSound(distance, mContext) :
                getFixedRadarSound(distance, mContext);
    }

    private Uri getFixedRadarSound(double distance, Context mContext) {
        // Distance is checked against 100-unit bands from smallest up: below 200 gives the _100
        // clip, each further band gives the next clip, and 1000 or more gives the _1000 clip. For
        // 450, the checks against 200, 300 and 400 fail and 500 passes, giving fix_radar_400.
        // Negative values land in the first band, and NaN fails every comparison and lands in the
        // last.
        return distance < 200 ? getResourceUrl(mContext, R.raw.fix_radar_100) :
                distance < 300 ? getResourceUrl(mContext, R.raw.fix_radar_200) :
                distance < 400 ? getResourceUrl(mContext, R.raw.fix_radar_300) :
                distance < 500 ? getResourceUrl(mContext, R.raw.fix_radar_400) :
                distance < 600 ? getResourceUrl(mContext, R.raw.fix_radar_500) :
                distance < 700 ? getResourceUrl(mContext, R.raw.fix_radar_600) :
                distance < 800 ? getResourceUrl(mContext, R.raw.fix_radar_700) :
                distance < 900 ? getResourceUrl(mContext, R.raw.fix_radar_800) :
                distance < 1000 ? getResourceUrl(mContext, R.raw.fix_radar_900) :
                getResourceUrl(mContext, R.raw.fix_radar_1000);
    }

    private Uri getAlControlSound(double distance, Context mContext) {
        // Same banding as getFixedRadarSound, applied to the al_radar clips.
        return distance < 200 ? getResourceUrl(mContext, R.raw.al_radar_100) :
                distance < 300 ? getResourceUrl(mContext, R.raw.al_radar_200) :
                distance < 400 ? getResourceUrl(mContext, R.raw.al_radar_300) :
                distance < 500 ? getResourceUrl(mContext, R.raw.al_radar_400) :
                distance < 600 ? getResourceUrl(mContext, R.raw.al_radar_500) :
                distance < 700 ? getResourceUrl(mContext, R.raw.al_radar_600) :
                distance < 800 ? getResourceUrl(mContext, R.raw.al_radar_700) :
                distance < 900 ? getResourceUrl(mContext, R.raw.al_radar_800) :
                distance < 1000 ? getResourceUrl(mContext, R.raw.al_radar_900) :
                getResourceUrl(mContext, R.raw.al_radar_1000);
    }

    private Uri getBlackPointSound(double distance, Context mContext) {
        // Same banding as getFixedRadarSound, applied to the bp_radar clips.
        return distance < 200 ? getResourceUrl(mContext, R.raw.bp_radar_100) :
                distance < 300 ? getResourceUrl(mContext, R.raw.bp_radar_200) :
                distance < 400 ? getResourceUrl(mContext, R.raw.bp_radar_300) :
                distance < 500 ? getResourceUrl(mContext, R.raw.bp_radar_400) :
                distance < 600 ? getResourceUrl(mContext, R.raw.bp_radar_500) :
                distance < 700 ? getResourceUrl(mContext, R.raw.bp_radar_600) :
                distance < 800 ? getResourceUrl(mContext, R.raw.bp_radar_700) :
                distance < 900 ? getResourceUrl(mContext, R.raw.bp_radar_800) :
                distance < 1000 ? getResourceUrl(mContext, R.raw.bp_radar_900) :
                getResourceUrl(mContext, R.raw.bp_radar_1000);
    }

    private Uri getCamSound(double distance, Context mContext) {
        // Same banding as getFixedRadarSound, applied to the cam_radar clips.
        return distance < 200 ? getResourceUrl(mContext, R.raw.cam_radar_100) :
                distance < 300 ? getResourceUrl(mContext, R.raw.cam_radar_200) :
                distance < 400 ? getResourceUrl(mContext, R.raw.cam_radar_300) :
                distance < 500 ? getResourceUrl(mContext, R.raw.cam_radar_400) :
                distance < 600 ? getResourceUrl(mContext, R.raw.cam_radar_500) :
                distance < 700 ? getResourceUrl(mContext, R.raw.cam_radar_600) :
                distance < 800 ? getResourceUrl(mContext, R.raw.cam_radar_700) :
                distance < 900 ? getResourceUrl(mContext, R.raw.cam_radar_800) :
                distance < 1000 ? getResourceUrl(mContext, R.raw.cam_radar_900) :
                getResourceUrl(mContext, R.raw.cam_radar_1000);
    }

    private Uri getSemSound(double distance, Context mContext) {
        // Same banding as getFixedRadarSound, applied to the sem_radar clips.
        return distance < 200 ? getResourceUrl(mContext, R.raw.sem_radar_100) :
                    distance < 300 ? getResourceUrl(mContext, R.raw.sem_radar_200) :
                    distance < 400 ? getResourceUrl(mContext, R.raw.sem_radar_300) :
                    distance < 500 ? getResourceUrl(mContext, R.raw.sem_radar_400) :
                    distance < 600 ? getResourceUrl(mContext, R.raw.sem_radar_500) :
                    distance < 700 ? getResourceUrl(mContext, R.raw.sem_radar_600) :
                    distance < 800 ? getResourceUrl(mContext, R.raw.sem_radar_700) :
                    distance < 900 ? getResourceUrl(mContext, R.raw.sem_radar_800) :
                    distance < 1000 ? getResourceUrl(mContext, R.raw.sem_radar_900) :
                    getResourceUrl(mContext, R.raw.sem_radar_1000);
    }

    private Uri getTramoSound(double distance, Context mContext) {
        // Same banding as getFixedRadarSound, applied to the tunnel_radar clips; used for both
        // TramoF and TramoI.
        return distance < 200 ? getResourceUrl(mContext, R.raw.tunnel_radar_100) :
                    distance < 300 ? getResourceUrl(mContext, R.raw.tunnel_radar_200) :
                    distance < 400 ? getResourceUrl(mContext, R.raw.tunnel_radar_300) :
                    distance < 500 ? getResourceUrl(mContext, R.raw.tunnel_radar_400) :
                    distance < 600 ? getResourceUrl(mContext, R.raw.tunnel_radar_500) :
                    distance < 700 ? getResourceUrl(mContext, R.raw.tunnel_radar_600) :
                    distance < 800 ? getResourceUrl(mContext, R.raw.tunnel_radar_700) :
                    distance < 900 ? getResourceUrl(mContext, R.raw.tunnel_radar_800) :
                    distance < 1000 ? getResourceUrl(mContext, R.raw.tunnel_radar_900) :
                    getResourceUrl(mContext, R.raw.tunnel_radar_1000);
    }

    /**
     * Returns a file Uri for a downloaded clip when one is installed for the device language, and
     * otherwise a Uri to the clip packaged in the app.
     */
    private Uri getResourceUrl(Context ctx, int resource){
        Uri uri = null;

        // Only the first two letters of the default locale's language are kept. substring throws
        // if that code is shorter than two characters, as happens with an empty language.
        String language = Locale.getDefault().getLanguage().substring(0, 2);
        AudioHelper audioMng = new AudioHelper();
        // Both checks must pass: the language must be offered for download and its audio must
        // already be installed. Otherwise the packaged clip is used.
        if(audioMng.isDownloadableAudioByLang(language) && audioMng.isAudioInstalled(language)) {
            // The resource's entry name, without type or extension, is reused as the downloaded
            // file's base name, so installed files must be named after the raw resources plus
            // .mp3.
            String resourceOnlyName = ctx.getResources().getResourceEntryName(resource);
            resourceOnlyName += ".mp3";
            File soundFile = new File(audioMng.getAudioFilesDefaultBasePahtByLang(language), resourceOnlyName);
            // File.toString yields the path, so the Uri holds a plain path with no scheme.
            uri = Uri.parse(soundFile.toString());
        }else{
            // The android.resource form addresses the raw clip by package name and numeric
            // resource id.
            uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + resource);
        }

        return uri;
    }

    /**
     * Android calls this creator to rebuild a Radar from a Parcel through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Radar> CREATOR
            = new Parcelable.Creator<Radar>() {
        @Override
        public Radar createFromParcel(Parcel in) {
            return new Radar(in);
        }

        @Override
        public Radar[] newArray(int size) {
            return new Radar[size];
        }
    };

    /**
     * Zero declares no special contents such as file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format. The Parcel constructor must read the same fields in
     * the same order, and any new field must be added to both at the same position.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeDouble(this.lat);
        out.writeDouble(this.lng);
        out.writeInt(this.speed);
        out.writeString(this.type);
        // Booleans are written as one byte each, 1 for true and 0 for false.
        out.writeByte(this.hasBeenShown ? (byte) 1 : (byte) 0);
        out.writeByte(this.hasBeenShownNear ? (byte) 1 : (byte) 0);
        out.writeDouble(this.lastDistance);
        out.writeByte((byte)(!hasBeenPassed ? 0 : 1));
    }

    /**
     * This public no-argument constructor leaves every field at its default, so callers fill it in
     * through the setters.
     */
    public Radar() {
    }

    private Radar(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.speed = in.readInt();
        this.type = in.readString();
        // Any nonzero byte reads back as true.
        this.hasBeenShown = in.readByte() != 0;
        this.hasBeenShownNear = in.readByte() != 0;
        this.lastDistance = in.readDouble();
        this.hasBeenPassed = in.readByte() != 0;
    }
}
