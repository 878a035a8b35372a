package com.elrorio.inet.client.protocol.message;

/**
 * The answer to a GetSettingRequest.
 */
public class SettingResponse extends Message {

    public final String value;

    public SettingResponse(String value) {
        this.value = value;
    }
}
