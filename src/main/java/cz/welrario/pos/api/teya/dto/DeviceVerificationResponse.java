package cz.welrario.pos.api.teya.dto;

/**
 * Answer of the Teya API when the device must be verified by the merchant first.
 */
public class DeviceVerificationResponse {
}
