package app.device;

/**
 * Makes a new device ID: hexadecimal text of at least four characters.
 */
public interface DeviceIdGenerator {
    String generate();
}
