package com.elrorio.inet.client.protocol.message;

/**
 * Asks for a name in a folder that no file there has yet, made from the given name.
 */
public class GetSettingRequest extends Request {

    public final String folder;
    public final String name;

    public GetSettingRequest(String folder, String name) {
        this.folder = folder;
        this.name = name;
    }
}
