/*
 * Fixed service context that reports only the locale, calendar id and time zone given at
 * construction; every other member returns null or false, or does nothing.
 */
package com.torneno.environments.client;

import com.torneno.asl3.servicefw.connect.ASLIdentity;
import com.torneno.services.ServiceContext;

import java.util.Locale;
import java.util.TimeZone;

public class DerivedServiceContext implements ServiceContext {
    private final Locale locale;
    private final String calendarId;
    private final TimeZone timeZone;

    public DerivedServiceContext(Locale locale, String calendarId, TimeZone timeZone) {
        this.locale = locale;
        this.calendarId = calendarId;
        this.timeZone = timeZone;
    }

    @Override
    public Locale getLocale() {
        return this.locale;
    }

    @Override
    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    @Override
    public String getCalendarID() {
        return this.calendarId;
    }

    /**
     * Returns a new identity on each call whose single method yields null, so callers get a
     * non-null identity object with no user behind it.
     */
    public ASLIdentity getIdentity() {
        return () -> null;
    }

    @Override
    public String getName() {
        return null;
    }

    public Object getService(String serviceName_) {
        return null;
    }

    public void addService(String serviceName_, Object service_) {

    }

    public void removeService(String serviceName_) {

    }

    public void setAttribute(String key_, Object value_) {

    }

    public Object getAttribute(String key_) {
        return null;
    }

    public Object removeAttribute(String key_) {
        return null;
    }

    /**
     * The setters do nothing, so the constructor's values stay in force for the life of the
     * object; a different locale, time zone or calendar needs a new instance.
     */
    public void setLocale(Locale locale_) {

    }

    public void setTimeZone(TimeZone timeZone_) {

    }

    public void setCalendarID(String calendarID_) {

    }

    public boolean isDesignatedForMigration() {
        return false;
    }

    @Override
    public boolean isRtl() {
        return false;
    }
}
