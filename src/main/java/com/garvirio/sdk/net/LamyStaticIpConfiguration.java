/*
 * Holds static IPv4 settings (address, gateway, mask, DNS servers and domain) as public fields and
 * passes them across a Parcel. An instance can be built empty, from a Parcel, as a copy of another
 * instance, or from explicit values. equals and hashCode compare all five fields, while toString
 * prints four and leaves out the mask. clear, toString, hashCode and equals all dereference
 * dnsServers, so they need it non-null.
 */
package com.garvirio.sdk.net;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LamyStaticIpConfiguration implements Parcelable {

    public String ipAddress;
    public String gateway;
    public String maskAddress;
    public List<String> dnsServers = new ArrayList();
    public String domain;

    public LamyStaticIpConfiguration() {}

    protected LamyStaticIpConfiguration(Parcel in) {
        ipAddress = in.readString();
        gateway = in.readString();
        maskAddress = in.readString();
        // A null list written by writeStringList comes back null here, and the methods that
        // dereference dnsServers don't allow that.
        dnsServers = in.createStringArrayList();
        domain = in.readString();
    }

    public static final Creator<LamyStaticIpConfiguration> CREATOR = new Creator<LamyStaticIpConfiguration>() {
        @Override
        public LamyStaticIpConfiguration createFromParcel(Parcel in) {
            return new LamyStaticIpConfiguration(in);
        }

        @Override
        public LamyStaticIpConfiguration[] newArray(int size) {
            return new LamyStaticIpConfiguration[size];
        }
    };

    public LamyStaticIpConfiguration(LamyStaticIpConfiguration source) {
        // A null source leaves a blank instance: null strings and the empty list from the field
        // initializer.
        if (source != null) {
            ipAddress = source.ipAddress;
            domain = source.domain;
            gateway = source.gateway;
            maskAddress = source.maskAddress;
            // The list is copied, so a change made through either object leaves the other alone.
            dnsServers = source.dnsServers == null ? null : new ArrayList<>(source.dnsServers);
        }
    }

    public LamyStaticIpConfiguration(String ipAdress, String gateway, String maskAdress, List<String> dnsServers, String domain) {
        this.ipAddress = ipAdress;
        this.gateway = gateway;
        this.maskAddress = maskAdress;
        // The caller's list is kept, not copied, so later changes to it show up here, and a null
        // list is stored as given.
        this.dnsServers = dnsServers;
        this.domain = domain;
    }

    /**
     * Empties the DNS list in place instead of replacing it.
     */
    public void clear() {
        ipAddress = null;
        gateway = null;
        maskAddress = null;
        // Anyone holding this list sees it empty afterwards, including a caller whose list was
        // passed to the five-argument constructor.
        dnsServers.clear();
        domain = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ipAddress);
        dest.writeString(gateway);
        dest.writeString(maskAddress);
        dest.writeStringList(dnsServers);
        dest.writeString(domain);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("IP address ");
        if (this.ipAddress != null) {
            str.append(this.ipAddress).append(" ");
        }

        str.append("Gateway ");
        if (this.gateway != null) {
            str.append(this.gateway).append(" ");
        }

        str.append(" DNS servers: [");
        for (String dnsServer : this.dnsServers) {
            str.append(" ").append(dnsServer);
        }

        str.append(" ] Domains ");
        if (this.domain != null) {
            str.append(this.domain);
        }

        return str.toString();
    }

    /**
     * Uses the same fields as equals, so a field added to one must be added to the other. With all
     * strings null and an empty list the result is ((13*47*47*47*47)*47)+1, which overflows int to
     * -1313482204.
     */
    public int hashCode() {
        int h = 13;
        h = h * 47 + (this.ipAddress == null ? 0 : this.ipAddress.hashCode());
        h = h * 47 + (this.gateway == null ? 0 : this.gateway.hashCode());
        h = h * 47 + (this.maskAddress == null ? 0 : this.maskAddress.hashCode());
        h = h * 47 + (this.domain == null ? 0 : this.domain.hashCode());
        h = h * 47 + this.dnsServers.hashCode();
        return h;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof LamyStaticIpConfiguration)) {
            return false;
        } else {
            LamyStaticIpConfiguration other = (LamyStaticIpConfiguration)obj;
            if (other == null) {
                return false;
            } else {
                // TextUtils.equals counts two nulls as equal, and List.equals compares DNS entries
                // in order, so the same servers in a different order make the objects unequal.
                return TextUtils.equals(this.ipAddress, other.ipAddress) && TextUtils.equals(this.gateway, other.gateway) && TextUtils.equals(this.maskAddress, other.maskAddress) && this.dnsServers.equals(other.dnsServers) && TextUtils.equals(this.domain, other.domain);
            }
        }
    }
}
