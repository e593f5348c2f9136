/*
 * Carries an event name across binder calls as a Parcelable whose parcel holds just that one
 * string. Equality and hashing go by the name, and two null names count as equal.
 */
package com.garvirio.lrouter.router_api.bus;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A message of the core service's event bus, naming what happened.
 */
public class EventMessage implements Parcelable {

    private final String mEvent;

    public EventMessage(String event) {
        mEvent = event;
    }

    /**
     * Reads the single string that writeToParcel writes; a field added to one must be added to the
     * other in the same place.
     */
    protected EventMessage(@NonNull Parcel in) {
        mEvent = in.readString();
    }

    public static final Creator<EventMessage> CREATOR = new Creator<EventMessage>() {
        @Override
        public EventMessage createFromParcel(Parcel in) {
            return new EventMessage(in);
        }

        @Override
        public EventMessage[] newArray(int size) {
            return new EventMessage[size];
        }
    };

    public String getEvent() {
        return mEvent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mEvent);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventMessage && Objects.equals(mEvent, ((EventMessage) o).mEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mEvent);
    }

    @Override
    public String toString() {
        return "EventMessage{mEvent='" + mEvent + "'}";
    }
}
