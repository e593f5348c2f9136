/*
 * Pairs an IP mode with optional static address settings and carries them across a Parcel.
 * writeToParcel writes the mode's enum name and then the static settings. The Parcel constructor
 * reads them back in that same order, so the two must change together. equals and hashCode both
 * use the two fields.
 */
package com.garvirio.sdk.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

public class LamyIpConfiguration implements Parcelable {

    private LamyIpMode mLamyIpMode;
    private LamyStaticIpConfiguration lamyStaticIpConfiguration;

    public LamyIpConfiguration(){}
    public LamyIpConfiguration(LamyIpMode mode, LamyStaticIpConfiguration staticLinkProperties) {
        mLamyIpMode = mode;
        lamyStaticIpConfiguration = staticLinkProperties;
    }

    public LamyStaticIpConfiguration getLamyStaticIpConfiguration() {
        return lamyStaticIpConfiguration;
    }

    public void setLamyStaticIpConfiguration(LamyStaticIpConfiguration lamyStaticIpConfiguration) {
        this.lamyStaticIpConfiguration = lamyStaticIpConfiguration;
    }

    public LamyIpMode getIpMode() {
        return mLamyIpMode;
    }

    public void setIpMode(LamyIpMode mLamyIpMode) {
        this.mLamyIpMode = mLamyIpMode;
    }

    protected LamyIpConfiguration(Parcel in) {
        // valueOf throws IllegalArgumentException for a name that isn't in LamyIpMode, and
        // NullPointerException if a null string was read.
        mLamyIpMode = LamyIpMode.valueOf(in.readString());
        lamyStaticIpConfiguration = in.readParcelable(LamyStaticIpConfiguration.class.getClassLoader());
    }

    public static final Creator<LamyIpConfiguration> CREATOR = new Creator<LamyIpConfiguration>() {
        @Override
        public LamyIpConfiguration createFromParcel(Parcel in) {
            return new LamyIpConfiguration(in);
        }

        @Override
        public LamyIpConfiguration[] newArray(int size) {
            return new LamyIpConfiguration[size];
        }
    };

    /**
     * The constant names are the parcel form of the mode, so renaming one breaks reading a parcel
     * that holds the old name.
     */
    public enum LamyIpMode{
        DHCP,
        STATIC
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Requires a non-null mode, since name() is called on it; a null static configuration is
        // allowed and reads back as null.
        dest.writeString(mLamyIpMode.name());
        dest.writeParcelable(lamyStaticIpConfiguration, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LamyIpConfiguration that = (LamyIpConfiguration) o;
        // Enum constants compare by identity, and Objects.equals treats two null static
        // configurations as equal.
        return mLamyIpMode == that.mLamyIpMode && Objects.equals(lamyStaticIpConfiguration, that.lamyStaticIpConfiguration);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{mLamyIpMode, lamyStaticIpConfiguration});
    }
    @Override
    public String toString() {
        return "LamyIpConfiguration{" +
                "mLamyIpMode=" + mLamyIpMode +
                ", lamyStaticIpConfiguration=" + lamyStaticIpConfiguration +
                '}';
    }
}
