/*
 * Exposes one flag: whether the device manufacturer matches a fixed name, ignoring case.
 */
package app.licence;

public class DeviceInfo {

    public static final boolean isSamsung =
            android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung");

}
