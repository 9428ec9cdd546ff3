/*
 * Models an attendee row of the selected event's database, built from a server JSON object or from
 * a stored cursor row and written back through toContentValues. Parsing also derives sort_key, the
 * lower-cased name in the event's name order, so stored attendees can be ordered by one column.
 * isMostRecent compares this object's generation with that of the stored row with the same oid.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Locale;

/**
 * An attendee of the selected event as the server sends it.
 */
public class Attendee extends SyncObject {

    /**
     * The name order of the attendee list, from the event setting "attendee_sort_order".
     */
    public enum AttendeeSortOrder {
        FIRST_NAME, LAST_NAME;

        public static AttendeeSortOrder get() {
            // Only the text first_name, in any letter case, selects FIRST_NAME; a missing setting
            // or any other value gives LAST_NAME.
            return FIRST_NAME.name().equalsIgnoreCase(EventSetting.settingValueForName("attendee_sort_order")) ? FIRST_NAME : LAST_NAME;
        }
    }

    private String ident;
    private int generation;
    private String firstName;
    private String lastName;
    private String company;
    private String sortKey;
    private Date updatedAt;
    private String updatedBy;

    private Attendee(String oid) {
        super(oid);
    }

    public String getIdent() {
        return ident;
    }

    public int getGeneration() {
        return generation;
    }

    /**
     * False when the stored attendee of this oid has a higher generation.
     */
    public boolean isMostRecent() {
        Cursor c = getDatabase(Attendee.class).query("attendees", new String[]{"generation"}, "oid = ?", new String[]{getOid()}, null, null, null);
        try {
            // Returns true when no row is stored for this oid; an equal generation also returns
            // true.
            return !c.moveToFirst() || c.getInt(0) <= generation;
        } finally {
            c.close();
        }
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * An attendee of the directory, sorted by the event's sort order.
     */
    public static Attendee parseAttendee(JSONObject json) throws JSONException {
        // Reads the sort-order setting with one database query per call; the other overload takes
        // the order from the caller instead.
        return parseAttendee(json, AttendeeSortOrder.get());
    }

    /**
     * An attendee of a list page; its sort key is its lower-cased name in that order.
     */
    public static Attendee parseAttendee(JSONObject json, AttendeeSortOrder sortOrder) throws JSONException {
        // oid and ident are required and throw JSONException when absent; a missing generation
        // becomes 0.
        Attendee a = new Attendee(json.getString("oid"));
        a.ident = json.getString("ident");
        a.generation = json.optInt("generation");
        a.firstName = optString(json, "first_name");
        a.lastName = optString(json, "last_name");
        a.company = optString(json, "company");
        a.updatedAt = DateUtility.parseRESTDate(optString(json, "updated_at"));
        String first = a.firstName == null ? "" : a.firstName;
        String last = a.lastName == null ? "" : a.lastName;
        // For first "ana" and last "diaz", FIRST_NAME gives "ana diaz" and LAST_NAME gives "diaz
        // ana". With no first name, trim drops the joining space, giving "diaz". Locale.ROOT keeps
        // the lower-casing the same under any device language.
        String name = sortOrder == AttendeeSortOrder.FIRST_NAME ? first + " " + last : last + " " + first;
        a.sortKey = name.trim().toLowerCase(Locale.ROOT);
        return a;
    }

    private static String optString(JSONObject json, String name) {
        // Turns an explicit JSON null, or a missing key, into Java null; optString alone would
        // return "null" for a JSON null and "" for a missing key.
        return json.isNull(name) ? null : json.optString(name);
    }

    @Override
    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("oid", getOid());
        values.put("ident", ident);
        values.put("generation", generation);
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        values.put("company", company);
        values.put("sort_key", sortKey);
        // Stored as UTC text to the second, and fromCursor reads it back with the UTC zone, so the
        // instant survives the round trip less its milliseconds.
        values.put("updated_at", formatDbDate(updatedAt));
        values.put("updated_by", updatedBy);
        return values;
    }

    static Attendee fromCursor(Cursor c) {
        Attendee a = new Attendee(c.getString(c.getColumnIndexOrThrow("oid")));
        a.ident = c.getString(c.getColumnIndexOrThrow("ident"));
        a.generation = c.getInt(c.getColumnIndexOrThrow("generation"));
        a.firstName = c.getString(c.getColumnIndexOrThrow("first_name"));
        a.lastName = c.getString(c.getColumnIndexOrThrow("last_name"));
        a.company = c.getString(c.getColumnIndexOrThrow("company"));
        a.sortKey = c.getString(c.getColumnIndexOrThrow("sort_key"));
        a.updatedAt = parseDbDate(c.getString(c.getColumnIndexOrThrow("updated_at")), DateFormatterConstants.UTC_TZ);
        a.updatedBy = c.getString(c.getColumnIndexOrThrow("updated_by"));
        return a;
    }
}
