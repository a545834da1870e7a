package app.format;

import org.ocpsoft.prettytime.PrettyTime;

/** Relative date text ("hace 2 días", "en 5 minutos") in the device's language. */
public class DateFormatter extends PrettyTime {
}
