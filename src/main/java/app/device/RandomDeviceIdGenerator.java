package app.device;

import java.util.UUID;

/**
 * A random UUID as 32 hexadecimal characters.
 */
public class RandomDeviceIdGenerator implements DeviceIdGenerator {
    @Override
    public String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
