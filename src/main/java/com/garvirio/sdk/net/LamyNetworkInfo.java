/*
 * Plain data holder for an interface's IPv4 and IPv6 addressing and its DNS servers, passed across
 * a Parcel. Fields are public and set directly. writeToParcel and the Parcel constructor must keep
 * the same field order, with ints and strings interleaved, or every later field is misread.
 */
package com.garvirio.sdk.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LamyNetworkInfo  implements Parcelable{

    //网络类型
    public int type;
    //IPv4地址
    public String ipAddress;
    //IPv4子网掩码
    public String netmask;
    //IPv4网关
    public String gateway;

    //IPv6
    public String ip6Address;
    //IPv6前缀
    public int length;
    //IPv6网关
    public String gate6way;

    //DNS服务器集合
    public ArrayList<String> dnsServer = new ArrayList<String>();

    public LamyNetworkInfo() {}

    protected LamyNetworkInfo(Parcel in) {
        type = in.readInt();
        ipAddress = in.readString();
        netmask = in.readString();
        gateway = in.readString();
        ip6Address = in.readString();
        length = in.readInt();
        gate6way = in.readString();
        // If a null list was written, createStringArrayList returns null, so after unparceling
        // dnsServer can be null even though a new instance starts with an empty list.
        dnsServer = in.createStringArrayList();
    }

    public static final Creator<LamyNetworkInfo> CREATOR = new Creator<LamyNetworkInfo>() {
        @Override
        public LamyNetworkInfo createFromParcel(Parcel in) {
            return new LamyNetworkInfo(in);
        }

        @Override
        public LamyNetworkInfo[] newArray(int size) {
            return new LamyNetworkInfo[size];
        }
    };

    @Override
    public String toString() {
        return "LamyNetworkInfo{" +
                "type=" + type +
                ", ipAddress='" + ipAddress + '\'' +
                ", netmask='" + netmask + '\'' +
                ", gateway='" + gateway + '\'' +
                ", ip6Address='" + ip6Address + '\'' +
                ", length=" + length +
                ", gate6way='" + gate6way + '\'' +
                ", dnsServer=" + dnsServer +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(ipAddress);
        dest.writeString(netmask);
        dest.writeString(gateway);
        dest.writeString(ip6Address);
        // The int length sits between ip6Address and gate6way; moving this write without moving
        // the matching read shifts every later value.
        dest.writeInt(length);
        dest.writeString(gate6way);
        dest.writeStringList(dnsServer);
    }
}
