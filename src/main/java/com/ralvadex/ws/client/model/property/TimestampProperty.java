/*
 * Treats a long field as epoch milliseconds and converts it to and from java.util.Date.
 */
package com.ralvadex.ws.client.model.property;

import com.ralvadex.ws.client.model.common.Model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampProperty extends LongProperty {
    public TimestampProperty(Model model, String fieldName) {
        super(model, fieldName);
    }

    public Date asDate() {
        Long time = get();
        // Zero and negative times map to null, so a stored 0 reads as no date.
        return (time != null && time > 0) ? new Date(time) : null;
    }

    /**
     * A null date clears the value; the (Long) cast selects set(Long) rather than this set(Date).
     */
    public Date set(Date date) {
        if (date == null) {
            set((Long) null);
        } else {
            set(date.getTime());
        }

        return date;
    }

    @Override
    public String toString() {
        Date date = asDate();
        // Formats in the default locale and time zone. An absent or non-positive time prints
        // "null".
        return (date == null) ? "null" :
                SimpleDateFormat.getDateTimeInstance().format(date);
    }
}
